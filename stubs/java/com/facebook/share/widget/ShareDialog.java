// Stand-in for Facebook's SDK (sign-in and sharing): this machine has no Facebook app and no
// signed-in Facebook user, so nothing can be shared.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	/**
	 * The share dialog needs the Facebook app, which is not installed.
	 */
	public static boolean canShow(Class<?> contentType) {
		return false;
	}

	public void show(SharePhotoContent content) {
		callback.onError(new FacebookException("the Facebook app is not installed"));
	}
}
