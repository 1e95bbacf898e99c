// Stand-in for Facebook's SDK (sign-in and sharing): this machine has no Facebook app and no
// signed-in Facebook user, so nothing can be shared.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
