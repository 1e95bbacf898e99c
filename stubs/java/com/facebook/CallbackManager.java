// Stand-in for Facebook's SDK (sign-in and sharing): this machine has no Facebook app and no
// signed-in Facebook user, so nothing can be shared.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {

		/**
		 * No Facebook screen ever answers, so no result is handled.
		 */
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
