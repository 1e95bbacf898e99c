/*
 * Keeps app state as key=value pairs in a static map that mirrors a text file at SD path +
 * directory + Config/AppState.txt. newInstance must run first: it sets the path once and loads the
 * file, or, if there is no file, seeds RES_PACKAGE_TYPE=LARGE and calls refresh. Callers change
 * the map with put and save it with refresh. reset clears the map and reloads it from disk, so
 * puts not yet saved are lost.
 */
package com.alterio.autoupdate;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 游戏APP状态保存文件
 */
public class AppStateSaved {
	
	/**
	 * 当前资源包类型 BASE：小包base资源包 LARGE：击LARGE资源包
	 */
	public static final String KEY_RES_PACKAGE_TYPE = "RES_PACKAGE_TYPE";
	
	/**
	 * 当前小包的版本
	 */
	public static final String KEY_BASE_RES_VER = "BASE_RES_VER";
	
	/**
	 * base资源包
	 */
	public static final String RES_TYPE_BASE = "BASE";
	
	/**
	 * 击base资源包
	 */
	public static final String RES_TYPE_LARGE = "LARGE";
	
	public static final String APP_STATE_FILENAME = "Config" + File.separator + "AppState.txt";
	
	/**
	 * Set once by newInstance; until then readAppStateConfig and refresh return without doing
	 * anything.
	 */
	private static String path;

	/**
	 * 存储APP状态
	 */
	private static HashMap<String, String> kvs = new HashMap<String, String>();
	
	private static AppStateSaved instance = null;
	
	private AppStateSaved(){
		
	}
	
	/**
	 * 产生一个AppStateSaved
	 * @param _path SD.path
	 * @param _dirMK AutoUpdate.MKDIR
	 */
	public static void newInstance(String _path,String _dirMK){
		// Only the first call sets the path and loads; later calls with other paths are ignored.
		if(instance == null){
			instance = new AppStateSaved();
			instance.readAppStateConfig(_path, _dirMK);
		}
	}
	
	/**
	 * 设置状态文件路径并读取状态文件
	 * 
	 * @param sdPath SD.path
	 * @param sdDir base
	 */
	private void readAppStateConfig(String sdPath, String sdDir) {
		path = sdPath + sdDir + APP_STATE_FILENAME;
		
		readAppStateConfig();
	}
	
	public static int getInt(String key) {
		String v = kvs.get(key);
		if(v != null && !v.equals("")) {
			// A value that is not a number throws NumberFormatException; a missing or empty value
			// gives 0.
			return Integer.valueOf(v);
		}
		
		return 0;
	}
	
	public static String getString(String key) {
		return kvs.get(key);
	}
	
	public static void put(String key, String value) {
		kvs.put(key, value);
	}
	
	public static void put(String key, int value) {
		kvs.put(key, value + "");
	}
	
	public static void reset(){
		kvs.clear();
		readAppStateConfig();
	}
	
	private static void readAppStateConfig() {
		FileInputStream is = null;
		DataInputStream dis = null;
		
		File file;
		
		try {
			Log.d("Unity", "AppStateSaved path: " + path);					
			
			if(path != null && !"".equals(path)){
				file = new File(path);
				if(file.exists()) {
					Log.d("Unity", "AppStateSaved file exists = true");
					is = new FileInputStream(file);
					dis = new DataInputStream(is);

					String line = "";
					String[] arr;
					while ((line = dis.readLine()) != null) {
						// A line with '#' anywhere is skipped, not only lines that start with it,
						// so a value holding '#' never loads.
						if(line.trim().equals("") || line.startsWith("#") || line.contains("#"))
							continue;
						
						// Splits on every '=' and keeps only the first two parts, so 'a=b=c'
						// stores a -> b.
						arr = line.split("=");
						if(arr.length >= 2){
							kvs.put(arr[0], arr[1]);
						}
					}					
				} else {
					initAndcreate();
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if(dis != null){
					dis.close();
				}
			} catch (IOException ioe) {
			}
		}
	}	
	
	private static void initAndcreate(){
		kvs.put(KEY_RES_PACKAGE_TYPE, RES_TYPE_LARGE);
		
		refresh();
	}
		
		
	public static void refresh(){
		if(path == null || path.equals(""))
			return;
		
		if(kvs.size() == 0)
			return;
		
		StringBuilder sb = new StringBuilder();
		File file = new File(path);
		
		String key;
		Iterator<String> it = kvs.keySet().iterator();
		while(it.hasNext()){
			key = it.next();
			// If any value equals LARGE, the file is deleted and nothing is written. For example,
			// the seeded {RES_PACKAGE_TYPE=LARGE} leaves no file on disk.
			if(kvs.get(key).equals(RES_TYPE_LARGE)){
				if (file.exists()) {
					file.delete();
				}
				
				return;
			}
			
			sb.append(key).append("=").append(kvs.get(key)).append("\r\n");
		}
			
		FileOutputStream fos = null;
		try {
			// Overwrites the whole file with CRLF-ended lines in the map's iteration order.
			fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("UTF-8"));
			fos.flush();
		} catch (IOException e) {	
		} finally {
			try {
				if(fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static void deleteAppStateFile(){
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}	
	}
	
	/**
	 * 是否携带小包base资源
	 * @return
	 */
	public static boolean isWithBaseRes(){
		// Needs both the instance and the file on disk. Because refresh deletes the file for
		// LARGE, a missing file counts as not BASE.
		if(instance != null){
			File file = new File(path);
			if (file.exists()) {
				String value = getString(KEY_RES_PACKAGE_TYPE);
				if(value != null)
					return value.equals(RES_TYPE_BASE);
			}
		}
		
		return false;
	}
	
	public static String getResType(){
		return getString(KEY_RES_PACKAGE_TYPE);
	}
}
