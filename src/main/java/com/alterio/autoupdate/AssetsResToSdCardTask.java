/*
 * Copies the game's full resource zip from the APK assets into the SD data directory on a worker
 * thread. It picks baseall.zip when the base marker asset exists and all.zip when it does not.
 * Before extracting, unZip can scan the archive to total its uncompressed size, then checks free
 * storage against that total plus 50 MB and fails early if space is short. While the scan runs, a
 * Handler polls every 100 ms to show the entry count and scan progress; during extraction,
 * progress comes from compressed bytes. On success, the package type and resource version are
 * recorded and completedCallBack runs. Every failure path calls errorCallBack with UNZIPFAIL, and
 * most also post an event message with what=202 through SDKManager.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alterio.common.inface.SDKManager;
import com.alterio.util.LogWriteFile;
import com.alterio.util.PreferencesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压Assets目录中的全资源包
 */
public class AssetsResToSdCardTask extends Task {
	
	private static String TAG = "AssetsResToSdCardTask" ;
	
	/**
	 * Assets 解压标记
	 */
	public static boolean isAssetsUnzip = false;
	
	/**
	 * Byte length of the asset zip, read from its file descriptor; it is the denominator for
	 * extraction progress and the upper limit for unzipSize.
	 */
	private long fileSize;
	/**
	 * Running sum of the compressed sizes of extracted entries, capped at fileSize.
	 */
	private long unzipSize;
	
	private ZipInputStream zipInputStream;
	/**
	 * Sum of compressed entry sizes found by caculate, capped at zipFileSize; it drives scan
	 * progress.
	 */
	private long zipSize = 0;
	/**
	 * Sum of uncompressed entry sizes from caculate; it becomes the free-space estimate.
	 */
	private long unSize = 0;
	private long count = 0;
	/**
	 * fileSize minus 5 MB, the denominator for scan progress. zipSize is capped to it, so the scan
	 * tops out at 100%; for example, a 105 MB zip gives a 100 MB denominator.
	 */
	private long zipFileSize = 0; 
	/**
	 * Set when caculate finishes. It stops the polling handler and gates update, so when the scan
	 * is skipped, extraction progress is never reported.
	 */
	private boolean isOver = false; 
	
	/**
	 * 进度显示
	 */
	private WelcomeLoadingView dialog;	
	
	public AssetsResToSdCardTask(int type,WelcomeLoadingView _dialog) {
		super(type);
		
		taskType = 2;
		dialog = _dialog;
	}
	
	@Override
	public void start() {
		super.start();
		
		Message eventMsg = new Message();
		eventMsg.what = 202;
		Bundle bundle = new Bundle();
		
		bundle.putString("event_name", "ajyks");
		bundle.putString("event_value", "Assets解压开始");
		
		eventMsg.setData(bundle);
		
		SDKManager.sendMessage(eventMsg);
		
		// Extraction runs off the calling thread; results come back through the callbacks and
		// mHandler messages.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				doing();
			}
		});
		
		thread.start();
	}
	
	/**
	 * 复制Assets目录下的全资源包.zip到SD Card
	 */
	@Override
	public void doing() {
		copyAssetsResToSdCard();		
	}
	
	@Override
	public void update() {
		if(isOver && fileSize > 0){
			// For example, 30 MB extracted of a 120 MB zip gives 25.
			setCurrentProcess((int)((double)unzipSize/fileSize * 100));
			mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
		}
		
	}
	
	// 统计压缩包时定时刷新进度显示
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Re-posts itself every 100 ms until isOver is set; caculate sends the first message.
			if(dialog != null) {
				dialog.setPressText("Reading the compressed files: read" + count + "files");
			
				if (fileSize > 0 && zipSize > 0) {
						// For example, a zipSize of 50 MB against a zipFileSize of 100 MB shows
						// 50.
						setCurrentProcess((int)((double)zipSize/zipFileSize * 100));
						ResourceLoader.downTaskCount = 0;
						mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
				} 
			}
			
			if(!isOver) {
				handler.sendEmptyMessageDelayed(0, 100);
			}  else {
				if(dialog != null) {
					dialog.setPressText("Decompressing now……");
				}
			}
		};
	};
	
	/**
	 * 复制Assets目录下的全资源包.zip到SD Card
	 */
	public void copyAssetsResToSdCard(){
		// Uses the second '/'-separated part of dirbase as the directory name: '/game/' splits
		// into '' and 'game', so MKDIR is 'game'.
		AutoUpdate._iMkDirs = AutoUpdate.config.dirbase.split("/");
		AutoUpdate.DATA_PATH = AutoUpdate.getSDPath() + "/" + AutoUpdate._iMkDirs[1] + "/";
		AutoUpdate.MKDIR = AutoUpdate._iMkDirs[1];
		String assetName = AutoUpdate.MKDIR + File.separator;
		LogWriteFile.writeLogFile("copyAssetsResToSdCard AutoUpdate.DATA_PATH:"+AutoUpdate.DATA_PATH+"\nAutoUpdate.MKDIR :"+AutoUpdate.MKDIR
				+"\nassetName :"+assetName , TAG);
		Log.d(TAG, "copyAssetsResToSdCard AutoUpdate.DATA_PATH:"+AutoUpdate.DATA_PATH+"\nAutoUpdate.MKDIR :"+AutoUpdate.MKDIR
				+"\nassetName :"+assetName );
		
		boolean isLarge;
		
		if(isBaseAllExists(AutoUpdate.activity)){
			//-----base版本
			isLarge = false;
			
			assetName += "baseall.zip";
		} else {
			//-----large版本
			isLarge = true;
			
			assetName += "all.zip";
		}
		
		Log.d("AutoUpdate:", "assetName=" + assetName);
		
		String outputDirectory = AutoUpdate.DATA_PATH;
		
		// Unlike DATA_PATH, this appends the full dirbase, so with '/game/' the path ends in
		// /game/Config/.
		AutoUpdate.Version_Path = AutoUpdate.getSDPath() + AutoUpdate.config.dirbase + "Config" + File.separator; 
		AutoUpdate.fromVersionDir = "version8.txt";
		
		Log.d("AutoUpdate:", "Version_Path=" + AutoUpdate.Version_Path);
		
		mHandler.sendEmptyMessage(AutoUpdateState.INITRESTOSDCARD);
		
		LogWriteFile.writeLogFile("copyAssetsResToSdCard outputDirectory :"+outputDirectory+"\nVersion_Path :"+AutoUpdate.Version_Path, TAG);
		//-----从assets下解压.zip到SD
		try {
			if(unZip(AutoUpdate.activity, assetName, outputDirectory)) {
				// reset reloads state from disk before the new type is put, and refresh then saves
				// it. With LARGE, refresh deletes the state file instead, so isWithBaseRes later
				// reports false.
				AppStateSaved.reset();
				AutoUpdate.save_isFirst();
				
				int version = AutoUpdate.getResAllVersion();
				if(isLarge)
					AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE, AppStateSaved.RES_TYPE_LARGE);
				else
					AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE, AppStateSaved.RES_TYPE_BASE);
				
				// A return of -1 keeps the configured version and skips saving it.
				if(version != -1){
					AutoUpdate.config.curresver = version;
					AutoUpdate.SaveLocalVer();	
				}
				AppStateSaved.refresh();
				
				// Forces the final progress to 100%, because the sum of compressed entry sizes
				// stays below the zip's byte length; update shows this only if a scan ran.
				unzipSize = fileSize;
				update();
				
				completedCallBack();
			} else {
				// unZip has shown why it failed.
				Message eventMsg = new Message();
				eventMsg.what = 202;
				Bundle bundle = new Bundle();
				
				bundle.putString("event_name", "ajysb");
				bundle.putString("event_value", "Assets解压失败");
				
				eventMsg.setData(bundle);
				
				SDKManager.sendMessage(eventMsg);
			}
		} catch(FileNotFoundException e) {
			LogWriteFile.writeLogFile("copyAssetsResToSdCard unZipException FileNotFoundException:"+e.getMessage(), TAG);
			Message eventMsg = new Message();
			eventMsg.what = 202;
			Bundle bundle = new Bundle();
			
			bundle.putString("event_name", "ajysb");
			bundle.putString("event_value", "Assets解压失败");
			
			eventMsg.setData(bundle);
			
			SDKManager.sendMessage(eventMsg);
			
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(
					AutoUpdate.activity, "ddl_zip_notfound_failed"));
			errorCallBack(AutoUpdateState.UNZIPFAIL);
		}catch (IOException e) {
			LogWriteFile.writeLogFile("copyAssetsResToSdCard IOException Exception:"+e.getMessage(), TAG);
			e.printStackTrace();
			Log.e("AssetsResToSdCardTask", "---++IOException" + e.toString());
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(
					AutoUpdate.activity, "ddl_extract_failed"));
			errorCallBack(AutoUpdateState.UNZIPFAIL);
		} catch(Exception e) {
			LogWriteFile.writeLogFile("copyAssetsResToSdCard unZipException Exception:"+e.getMessage(), TAG);
			Message eventMsg = new Message();
			eventMsg.what = 202;
			Bundle bundle = new Bundle();
			
			bundle.putString("event_name", "ajysb");
			bundle.putString("event_value", "Assets解压失败");
			
			eventMsg.setData(bundle);
			
			SDKManager.sendMessage(eventMsg);
			
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(
					AutoUpdate.activity, "ddl_extract_failed"));
			errorCallBack(AutoUpdateState.UNZIPFAIL);
		}
	}
	
	// 将assets的压缩文件解压到目标文件夹
	public boolean unZip(Context context, String assetName, String outputDirectory) throws IOException {
		File file = new File(outputDirectory);
		SafeMkdirs(file);
		
		long znsize = 0;
		
		AssetManager assetManager = context.getAssets();
		AssetFileDescriptor fd = assetManager.openFd(assetName);
		long totalNumeber = fd.getLength();
		fileSize = totalNumeber;
		zipFileSize = fileSize - (5L * 1024L * 1024L);
		Log.i("Unity", "==压缩包大小：" + totalNumeber + "||/assets/" + assetName);
		//-----获取解压文件所需最大空间并检测当前手机是否满足该空间 
		boolean isStorageEnough = PreferencesUtil.getBoolean("isStorageEnough");
		long trueSize = PreferencesUtil.getLong("unzipSize");
		Log.i("Unity", "==unzipSize：" + trueSize);
	
		// The archive is scanned again only when the last check passed. After a space failure, the
		// size saved in preferences is reused, so a retry skips the scan and the polling display.
		if( isStorageEnough ){
			trueSize = caculate( context ,assetName );//--解压后文件大小(逻辑文件大小)
			PreferencesUtil.saveLong("unzipSize", trueSize);
		}
		
		// For example, 800 MB of uncompressed content needs 850 MB free, and the error text shows
		// 850.
		long needMemorySize = trueSize + (50L * 1024L * 1024L);
		long mCurrentAvailableMemorySize = AutoUpdate.getCurrentAvailableMemorySize();
		LogWriteFile.writeLogFile("unZip needMemorySize: "+needMemorySize+"==mCurrentAvailableMemorySize:"+mCurrentAvailableMemorySize, TAG);
		if (needMemorySize > mCurrentAvailableMemorySize) {
			
			Log.i("Unity", "==手机空间不够==");
			PreferencesUtil.saveBoolean("isStorageEnough", false);
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(
					AutoUpdate.activity, "ddl_extract_sd_failed"), needMemorySize / (1024L * 1024L));
			
			Message eventMsg = new Message();
			eventMsg.what = 202;
			Bundle bundle = new Bundle();
			
			bundle.putString("event_name", "ajysbkjbz");
			bundle.putString("event_value", "Assets解压失败空间不足");
			
			eventMsg.setData(bundle);
			
			SDKManager.sendMessage(eventMsg);
			errorCallBack(AutoUpdateState.UNZIPFAIL);
			return false;
		} else {
			PreferencesUtil.saveBoolean("isStorageEnough", true);
			Log.i("Unity", "==手机空间足够==" + assetName);
			
			InputStream inputStream = assetManager.open(assetName);
			if(inputStream == null) {
				Log.i("Unity", "==inputStream is null==");
			}
			zipInputStream = new ZipInputStream(inputStream);
			
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			byte[] buffer = new byte[1024 * 100];
			
			//-----base版本标识
			boolean hasVersionTxt = false;
			while (zipEntry != null) {
				File outFile = new File(outputDirectory + File.separator + zipEntry.getName());
				
				//-----检测base版本
				String mVersionPath = "Config" + File.separator + "version.txt";
				// Config/version.txt marks a complete archive; when it is absent, the error is
				// reported through errorCallBack and unZip returns false.
				if(mVersionPath.equals(zipEntry.getName()))
					hasVersionTxt = true;
				LogWriteFile.writeLogFile("unZip file path:"+outFile.getAbsolutePath()+"==need value:"+mVersionPath+"==hasVersionTxt:"+hasVersionTxt, TAG);
				
				if (!zipEntry.isDirectory()) {
					// Parent folders are not made here; they must come from earlier directory
					// entries or already exist, or createNewFile throws IOException.
					outFile.createNewFile();
					FileOutputStream fileOutputStream = new FileOutputStream(outFile);
					int count;
					while ((count = zipInputStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, count);
					}
					// Counted after the entry is fully read, using compressed bytes so the total
					// is on the same scale as fileSize.
					znsize += zipEntry.getCompressedSize();
					
					unzipSize = znsize;
					if(unzipSize >= fileSize){
						unzipSize = fileSize;
					}
					
					update();
					
					fileOutputStream.close();
				} else {
					SafeMkdirs(outFile);
				}
				zipEntry = zipInputStream.getNextEntry();
			}
			
			// Reached only when every entry was read without an exception.
			zipInputStream.close();
			
			if(!hasVersionTxt){
				//-----无版本文件,base资源包不完整或不存在
				errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(
						AutoUpdate.activity, "ddl_allzip_no_versiontxt_failed"));
				
				Message eventMsg = new Message();
				eventMsg.what = 202;
				Bundle bundle = new Bundle();
				
				bundle.putString("event_name", "ajysb");
				bundle.putString("event_value", "Assets解压失败");
				
				eventMsg.setData(bundle);
				
				SDKManager.sendMessage(eventMsg);
				
				errorCallBack(AutoUpdateState.UNZIPFAIL);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Reads each entry header once to total compressed size, uncompressed size and entry count. An
	 * IOException partway through keeps the partial totals. The totals add to earlier values
	 * unless retry has zeroed them.
	 */
	private long caculate(Context context, String assetName) {
		Log.i("Unity", "==caculate==");
		handler.sendEmptyMessage(1);
		
		try {
			AssetManager assetManager = context.getAssets();
			InputStream inputStream = assetManager.open(assetName);
			zipInputStream = new ZipInputStream(inputStream);
			
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry != null) {
				zipSize += zipEntry.getCompressedSize();
				unSize += zipEntry.getSize();
				count++;
				zipEntry = zipInputStream.getNextEntry();
			}
			zipInputStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Unity", "==caculate.e==" + e.toString());
		}
		
		if(zipSize >= zipFileSize){
			zipSize = zipFileSize;
		}
		
		Log.i("Unity", "==caculate=zipSize=" + zipSize + "||unsize:" + unSize + "||fileCount:" + zipFileSize);
		// Ends the handler's polling loop and lets update report extraction progress.
		isOver = true;
		
		Log.i("Unity", "==over文件个数：" + zipFileSize);
		return unSize;
	}
	
	/**
	 * 检测Assets目录是否存在指定的文件
	 * @return
	 */
	public boolean isBaseAllExists(Context ctxDealFile)
	{
		boolean isExists = false;
		try{
			AssetManager asMag = ctxDealFile.getAssets();
			InputStream iput = asMag.open(XMLConfig.ASSETSALLRES_BASE);
			iput.close();
			isExists = true;		
		}catch(IOException e){}
		
		return isExists;		
	}
	
	@Override
	public void completedCallBack(){
		super.completedCallBack();

		//添加打点
		Message eventMsg = new Message();
		eventMsg.what = 202;
		Bundle bundle = new Bundle();

		bundle.putString("event_name", "ajywc");
		bundle.putString("event_value", "Assets解压完成");

		eventMsg.setData(bundle);
		
		SDKManager.sendMessage(eventMsg);
		
		// Cleared after the completion event is posted.
		AssetsResToSdCardTask.isAssetsUnzip = false;
	}
	
	@Override
	public void retry() {
		super.retry();
		
		// Byte counters and the scan's totals are zeroed so the next run does not start from the
		// old progress or add to the old sizes.
		fileSize = 0;
		unzipSize = 0;
		zipSize = 0;
		unSize = 0;
		count = 0;
		isOver = false;
		setCurrentProcess(0);
		// start posts the start event again and launches a new worker thread.
		start();
	}
	
	/**
	 * 生成目录
	 * @param file
	 */
	static void SafeMkdirs(File file)
	{
		// The result of mkdirs is ignored, so a failure shows up later as an IOException when
		// files are created.
		if (!file.exists())
		{
			file.mkdirs();
		}
	}

}
