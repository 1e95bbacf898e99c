// Stand-in for Facebook's SDK (sign-in and sharing): this machine has no Facebook app and no
// signed-in Facebook user, so nothing can be shared.
package com.facebook.share;

public interface Sharer {

	class Result {

		private String postId;

		public String getPostId() {
			return postId;
		}
	}
}
