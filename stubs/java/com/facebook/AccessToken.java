// Stand-in for Facebook's SDK (sign-in and sharing): this machine has no Facebook app and no
// signed-in Facebook user, so nothing can be shared.
package com.facebook;

import java.util.Set;

public class AccessToken {

	private Set<String> permissions;

	/**
	 * Nobody is signed in to Facebook.
	 */
	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}
