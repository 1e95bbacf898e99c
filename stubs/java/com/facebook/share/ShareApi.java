// Stand-in for Facebook's SDK (sign-in and sharing): this machine has no Facebook app and no
// signed-in Facebook user, so nothing can be shared.
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.SharePhotoContent;

public class ShareApi {

	/**
	 * Posting needs a signed-in user, and there is none.
	 */
	public static void share(SharePhotoContent content, FacebookCallback<Sharer.Result> callback) {
		callback.onError(new FacebookException("no Facebook user is signed in"));
	}
}
