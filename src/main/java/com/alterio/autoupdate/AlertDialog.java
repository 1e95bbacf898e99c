/*
 * Builds a title-less message dialog from the layout and view ids that ResourceUtil finds by name,
 * and hands out its title, message and two buttons for the caller to fill. initDialog has to run
 * first, because it creates the dialog and every view the other methods use; calling them before
 * it fails on null. Callers attach their own click listeners and then show or close the dialog.
 */
package com.alterio.autoupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * The update's message box: a title, a message and a yes and a no button, which the caller fills.
 */
public class AlertDialog {

	private Activity activity;
	private Dialog dialog;
	private TextView tvTitle;
	private TextView tvMessage;
	private Button btnYes;
	private Button btnNo;

	public AlertDialog(Activity activity) {
		this.activity = activity;
	}

	public void initDialog() {
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Since the dialog can't be cancelled, only code such as a button's listener can close it.
		dialog.setCancelable(false);
		dialog.setContentView(ResourceUtil.getLayoutId(activity, "ddl_alert_dialog"));
		tvTitle = (TextView) dialog.findViewById(ResourceUtil.getId(activity, "tv_title"));
		tvMessage = (TextView) dialog.findViewById(ResourceUtil.getId(activity, "tv_message"));
		btnYes = (Button) dialog.findViewById(ResourceUtil.getId(activity, "btn_yes"));
		btnNo = (Button) dialog.findViewById(ResourceUtil.getId(activity, "btn_no"));
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setMessage(String message) {
		tvMessage.setText(message);
	}

	public Button getButtonYes() {
		return btnYes;
	}

	public Button getButtonNo() {
		return btnNo;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);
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

	public boolean isShowing() {
		return dialog.isShowing();
	}
}
