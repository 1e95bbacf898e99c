/*
 * Builds a one-button tip on top of the shared AlertDialog. The no button is hidden, and the
 * confirm button only dismisses the dialog. Callers set the text, may register a dismiss listener,
 * and then show it; because the confirm click dismisses the dialog, that listener fires when the
 * player accepts the tip.
 */
package com.alterio.common.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.alterio.autoupdate.AlertDialog;
import com.alterio.autoupdate.ResourceUtil;

/**
 * A tip shown before login, with a confirm button that closes it.
 */
public class LoginDialog {

	public interface DialogDismissLinstener {
		void dialogDismissLinstener();
	}

	private AlertDialog dialog;

	public LoginDialog(Activity activity) {
		dialog = new AlertDialog(activity);
		dialog.initDialog();
		dialog.setTitle(activity.getString(ResourceUtil.getStringId(activity, "ddl_prompt")));
		dialog.getButtonNo().setVisibility(View.GONE);
		Button yes = dialog.getButtonYes();
		yes.setText(activity.getString(ResourceUtil.getStringId(activity, "ddl_confirm")));
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.colseDialog();
			}
		});
	}

	public void setText(String text) {
		dialog.setMessage(text);
	}

	public void showDialog() {
		dialog.myDialogShow();
	}

	public void setDialogDismissLinstener(final DialogDismissLinstener linstener) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Runs on every dismiss of the dialog, not only after the button is pressed.
				linstener.dialogDismissLinstener();
			}
		});
	}
}
