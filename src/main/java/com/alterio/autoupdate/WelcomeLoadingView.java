package com.alterio.autoupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The full-screen loading page of the update: a progress bar with its text, and the update notice.
 */
public class WelcomeLoadingView {

	private Activity activity;
	private Dialog dialog;
	private TextView tvPressText;
	private ProgressBar pbProcess;

	public WelcomeLoadingView(Activity activity) {
		this.activity = activity;
	}

	public void initDialog() {
		dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setCancelable(false);
		View view = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "ddl_welcome_loading"), null);
		dialog.setContentView(view);
		tvPressText = (TextView) view.findViewById(ResourceUtil.getId(activity, "tv_press_text"));
		pbProcess = (ProgressBar) view.findViewById(ResourceUtil.getId(activity, "pb_process"));
		new UpdateNoticeView(activity, view);
	}

	public void myDialogShow() {
		dialog.show();
	}

	public void myDialogCancel() {
		dialog.cancel();
	}

	public void colseDialog() {
		dialog.dismiss();
	}

	public void showProcess() {
		pbProcess.setVisibility(View.VISIBLE);
	}

	/**
	 * A waiting text in place of the progress bar.
	 */
	public void showLoading(String text) {
		pbProcess.setVisibility(View.INVISIBLE);
		tvPressText.setText(text);
	}

	public void setPressText(String text) {
		tvPressText.setText(text);
	}

	public void setProcess(int process) {
		pbProcess.setProgress(process);
	}

	/**
	 * The back key cancels the page only while a listener is set.
	 */
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		dialog.setCancelable(listener != null);
		dialog.setOnCancelListener(listener);
	}
}
