package com.alterio.autoupdate;

import android.os.Handler;

/**
 * One step of an update that ResourceLoader runs: a download, an unzip, or the unpacking of the
 * bundled resources. Progress, completion and errors go to mHandler, the loader's.
 */
public abstract class Task {

	public int taskId;
	/** 1 download, 2 unzip */
	public int taskType;
	/** The task that has to be done before this one, or -1. */
	public int needTaskId = -1;
	public String tipText = "";
	public String errorText = "";
	public volatile boolean completed;
	public Handler mHandler;

	private volatile int state = AutoUpdateState.STATE_NONE;
	private volatile int currentProcess;
	private volatile String downAndAllBytes = "";

	public Task(int taskId) {
		this.taskId = taskId;
	}

	public abstract void doing();

	public abstract void update();

	public void start() {
		state = AutoUpdateState.STATE_LOADING;
	}

	public void stop() {
		state = AutoUpdateState.STATE_STOPPED;
		ResourceLoader.getInstance().stopedCallBack(this);
	}

	public void retry() {
		state = AutoUpdateState.STATE_LOADING;
	}

	public void completedCallBack() {
		completed = true;
		state = AutoUpdateState.STATE_FINISH;
		mHandler.obtainMessage(AutoUpdateState.FINISH_TASK, this).sendToTarget();
	}

	public void errorCallBack(int code) {
		mHandler.obtainMessage(code, this).sendToTarget();
	}

	public int getState() {
		return state;
	}

	public int getCurrentProcess() {
		return currentProcess;
	}

	public void setCurrentProcess(int process) {
		currentProcess = process;
	}

	public String getDownAndAllBytes() {
		return downAndAllBytes;
	}

	public void setDownAndAllBytes(String text) {
		downAndAllBytes = text;
	}
}
