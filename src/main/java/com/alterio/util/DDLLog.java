/*
 * Appends timestamped lines to Log/ddlpt_log.txt under the app's external files directory. The
 * five level methods differ only in the letter passed to writeTxtToFile. writeTxtToFile first
 * ensures the directory and file exist through makeFilePath and makeRootDirectory, then appends
 * one line. Write errors inside its try block are logged, not thrown.
 */
package com.alterio.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DDLLog {

	public static void V(Context mContext, String strcontent, String strTag) {
		writeTxtToFile(mContext, strcontent, strTag, "V");
	}
	
	public static void D(Context mContext, String strcontent, String strTag) {
		writeTxtToFile(mContext, strcontent, strTag, "D");
	}
	
	public static void I(Context mContext, String strcontent, String strTag) {
		writeTxtToFile(mContext, strcontent, strTag, "I");
	}
	
	public static void W(Context mContext, String strcontent, String strTag) {
		writeTxtToFile(mContext, strcontent, strTag, "W");
	}
	
	public static void E(Context mContext, String strcontent, String strTag) {
		writeTxtToFile(mContext, strcontent, strTag, "E");
	}

	/**
	 * Each line reads level, timestamp, tag and content, separated by five spaces and ended with
	 * CRLF, e.g. "W     03-14 09:05:07:0042     tag     msg".
	 */
	@SuppressLint("SimpleDateFormat")
	public static void writeTxtToFile(Context mContext, String strcontent,
			String strTag, String strLevel) {
		// 每次写入时，都换行写
		String strPath = mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + "Log" + File.separator;
		// "SSSS" pads milliseconds to four digits, so 42 ms prints as 0042.
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss:SSSS"); 
		Date curDate =  new Date(System.currentTimeMillis());//获取当前时间
		String str = formatter.format(curDate);  

		String strFile = "ddlpt_log.txt";
		makeFilePath(strPath, strFile);
		String strFilePath = strPath + strFile;
		// 每次写入时，都换行写
		String strContent = strLevel + "     " + str + "     " + strTag + "     " + strcontent + "\r\n";
		try {
			File file = new File(strFilePath);
			// This repeats the creation with mkdirs in case makeFilePath failed, since mkdirs also
			// builds missing parent directories.
			if (!file.exists()) {
				Log.d("DDLLog", "Create the file:" + strFilePath);
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			// Seeking to the current length appends the line. The "rwd" mode writes content
			// synchronously to storage, and try-with-resources closes the file even on failure.
			try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
				raf.seek(file.length());
				// getBytes uses the platform default charset, which is UTF-8 on Android.
				raf.write(strContent.getBytes());
			}
		} catch (Exception e) {
			Log.e("DDLLog", "writeTxtToFile:" + e);
		}
	}
	
	//在SD卡上创建文件   
    public static File makeFilePath(String path,String fileName) {   
       File file =null;   
       makeRootDirectory(path);
       try{   
    	   file = new File(path+fileName);
          if(!file.exists()){
        	  file.createNewFile();
           }   
       }catch(Exception e){   
          e.printStackTrace();   
       }   
       return file;   
    }   
       
    public static void makeRootDirectory(String filePath){   
       File file =null;   
       try{   
          file=new File(filePath);
          if(!file.exists()){
        	  // mkdir creates only the last directory level, so the parent must already exist.
        	  file.mkdir();
          }   
       }catch(Exception e){   
          Log.i("DDLLog makeRootDirectory", "" + e);   
       }   
     }
}
