/*
 * Downloads one url into AutoUpdate.getSavePath(url) as a Task with taskType 1. start() reports an
 * event through SDKManager and runs doing() on a new thread. doing() checks the network and then
 * hands the handler, the config and this task to a DownLoadMgr. The byte counters are set through
 * the synchronized setters, and update() turns them into a percentage and a size text that it
 * posts to mHandler. stop() and retry() act on that same manager once doing() has created it.
 */
package com.alterio.autoupdate;

import android.os.Bundle;
import android.os.Message;

import com.alterio.common.inface.SDKManager;
import com.alterio.util.Strings;

public class DownloadTask extends Task{
	
	private String url;
	/**
	 * Counted together with downBytes when progress is computed, with both measured against
	 * totalBytes.
	 */
	private volatile long fileBytes = 0;
	private volatile long totalBytes = 0;
	private volatile long downBytes = 0;
	/**
	 * Holds downBytes as it was at the previous update, so the bytes fetched between two updates
	 * can be worked out.
	 */
	private volatile long lastDownBytes = 0;
	private DownLoadMgr dm;
	
	public DownloadTask(int taskId, String url){
		super(taskId);
		taskType = 1;
		this.url = url;
	}
	
	@Override
	public void doing() {
		try{
			if(!ResourceLoader.isNetworkAvailable(AutoUpdate.activity)){
				errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_wifi_weak")) + "！！！！";
				errorCallBack(AutoUpdateState.NETWORK_FAIL);
				return;
			}
			
			dm = new DownLoadMgr(mHandler,AutoUpdate.config,this, url,
						AutoUpdate.getSavePath(url));
			dm.toStart();
			
		}catch(Exception e){
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(
					AutoUpdate.activity, "ddl_down_error"));
			errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
		}
	}
	
	@Override
	public synchronized void update(){
		if(totalBytes > 0){
			// bytes downloaded since the previous update
			ResourceLoader.speedType = downBytes - lastDownBytes;
			lastDownBytes = downBytes;
			// Doing the sum in double keeps the fraction until it is scaled: fileBytes 200,
			// downBytes 300 and totalBytes 1000 give 50. The totalBytes > 0 check above prevents a
			// division by zero.
			setCurrentProcess((int)((((double)downBytes) + fileBytes ) / totalBytes * 100));
			setDownAndAllBytes(Strings.getUnitFileSize(fileBytes+downBytes)+"/"+Strings.getUnitFileSize(totalBytes));
			mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
			mHandler.sendEmptyMessage(AutoUpdateState.DOWN_TEXT_UPDATE_PROCESS);
		}
	}
	
	@Override
	public void start(){
		super.start();
		Message eventMessage = new Message();
		eventMessage.what = 202;
		Bundle bundle = new Bundle();
		bundle.putString("event_name", "ksxz");
		bundle.putString("event_value", "开始下载");	
		eventMessage.setData(bundle);
		SDKManager.sendMessage(eventMessage);
		
		Thread mBackThread_new = new Thread(new Runnable() {
			@Override
			public void run() {
				doing();
			}
		});
		mBackThread_new.start();
	}
	
	@Override
	public void stop(){
		// A completed task stops at once. Otherwise dm.toStop() runs off the caller's thread; a
		// task without a manager yet stops as it is.
		if(completed){
			super.stop();
			return;
		}
		
		Thread mBackThread_new = new Thread(new Runnable() {
			@Override
			public void run() {
				if(dm != null){
					dm.toStop();
				}
				DownloadTask.super.stop();
			}
		});
		mBackThread_new.start();
	}
	
	@Override
	public void completedCallBack(){
		super.completedCallBack();
		ResourceLoader.getInstance().stopedCallBack(this);
		
		Message eventMessage = new Message();
		eventMessage.what = 202;
		Bundle bundle = new Bundle();
		bundle.putString("event_name", "wcxz");
		bundle.putString("event_value", "完成下载");	
		eventMessage.setData(bundle);
		SDKManager.sendMessage(eventMessage);
	}

	@Override
	public void retry() {
		super.retry();
		// Without a manager this runs doing() on the caller's thread, unlike start().
		if(dm != null){
			dm.toStart();
		}else{
			doing();
		}
	}

	public void computeTotalSize(){
		DownLoadMgr.computeTotalSize(url,mHandler,this);
	}

	public synchronized long getFileBytes(){
		return fileBytes;
	}
	
	public synchronized void setFileBytes(long fb){
		fileBytes = fb;
	}
	
	public synchronized long getTotalBytes(){
		return totalBytes;
	}
	
	public synchronized void setTotalBytes(long tb){
		totalBytes = tb;
	}
	
	public synchronized long getDownBytess(){
		return downBytes;
	}
	
	public synchronized void setDownBytes(long db){
		downBytes = db;
	}
}
