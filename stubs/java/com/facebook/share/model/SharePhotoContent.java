// Stand-in for Facebook's SDK (sign-in and sharing): this machine has no Facebook app and no
// signed-in Facebook user, so nothing can be shared.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent {

	private final List<SharePhoto> photos;

	private SharePhotoContent(List<SharePhoto> photos) {
		this.photos = photos;
	}

	public static class Builder {

		private List<SharePhoto> photos = new ArrayList<SharePhoto>();

		public Builder setPhotos(List<SharePhoto> photos) {
			this.photos = photos;
			return this;
		}

		public SharePhotoContent build() {
			return new SharePhotoContent(photos);
		}
	}
}
