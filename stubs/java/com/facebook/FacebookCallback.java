// Stand-in for Facebook's SDK (sign-in and sharing): this machine has no Facebook app and no
// signed-in Facebook user, so nothing can be shared.
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
