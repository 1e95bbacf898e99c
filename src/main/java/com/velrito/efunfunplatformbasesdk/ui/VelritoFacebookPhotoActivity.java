/*
 * Shares one bitmap, held statically by VelritoBasePlatform, to Facebook as a photo post and
 * reports the outcome to the platform's share listener. onCreate stops early with a localized
 * toast and a false result when no bitmap is set. Otherwise it wires a ShareDialog to
 * shareCallback through a CallbackManager and calls postPhoto. postPhoto picks the share dialog,
 * then the Graph share API, then gives up. Dialog results come back through onActivityResult into
 * callbackManager, and onDestroy recycles the shared bitmap.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;

/**
 * facebook分享图片
 * 
 */
public class VelritoFacebookPhotoActivity extends VelritoBaseView {

	protected static final String TAG = "EF_FACEBOOK_PHOTO";

	/**
	 * Set in onCreate from the platform's static bitmap and cleared in onDestroy; postPhoto reads
	 * it to build the SharePhoto.
	 */
	private Bitmap mFaceBookSharedBitmap;

	// Facebook分享必须要使用callbackManager.
	private CallbackManager callbackManager;

	// 用于分享内容的分享器.
	private ShareDialog shareDialog;

	/**
	 * Read once in onCreate; "zh" in any letter case selects the Chinese toast text, and any other
	 * value selects English.
	 */
	private String language;

	public VelritoFacebookPhotoActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		language = VelritoSDKUtil.getLanguage();
		if (VelritoBasePlatform.getFaceBookSharedBitmap() == null) {// 图片数据为空，不进行分享
			if ("zh".equalsIgnoreCase(language)) {
				Toast.makeText(getApplicationContext(), "分享圖片異常，請重試。",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(),
						"Share photos is empty!" + "Please try again.",
						Toast.LENGTH_SHORT).show();
			}
			Log.e("VelritoFacebookPhotoActivity",
					"Share photos is empty!" + "Please try again.");

			// The listener gets false before finish, so callers learn of the failure even though
			// no share UI was shown.
			VelritoBasePlatform.getInstance().getFbShareListener()
					.onShareCallBack(false);
			finish();
			return;
		}

		mFaceBookSharedBitmap = VelritoBasePlatform.getFaceBookSharedBitmap();

		// The manager is created and the callback registered before postPhoto, because dialog
		// results only reach shareCallback when onActivityResult forwards them to this manager.
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(VelritoFacebookPhotoActivity.this);
		shareDialog.registerCallback(callbackManager, shareCallback);

		postPhoto();
	}

	@Override
	protected void onDestroy() {
		mFaceBookSharedBitmap = null;
		// The bitmap is owned by VelritoBasePlatform and is released when this screen closes,
		// whatever the share outcome.
		VelritoBasePlatform.recyclingFaceBookSharedBitmap();// 回收Bitmap
		super.onDestroy();
	}

	@Override
	public void requestSuccess(Form form) {

	}

	@Override
	public void requestFail(Form form) {

	}

	/**
	 * Each of the three outcomes reports to the listener and finishes the activity, so onDestroy
	 * then releases the bitmap. Only onSuccess passes true; cancel and error both pass false.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
			// Stays empty when the result is null, so the log line still prints.
			String shareSuccessid = "";
			if (result != null) {
				shareSuccessid = result.getPostId();
			}
			Log.e(TAG, "FacebookCallbackOnSuccess:" + shareSuccessid);

			VelritoBasePlatform.getInstance().getFbShareListener()
					.onShareCallBack(true);

			VelritoFacebookPhotoActivity.this.finish();
		}

		@Override
		public void onCancel() {
			Log.e(TAG, "FacebookCallbackOnCancel");
			VelritoFacebookPhotoActivity.this.finish();
			VelritoBasePlatform.getInstance().getFbShareListener()
					.onShareCallBack(false);
		}

		@Override
		public void onError(FacebookException error) {

			Log.e(TAG, "FacebookCallbackOnError:" + error.getMessage());
			VelritoFacebookPhotoActivity.this.finish();
			VelritoBasePlatform.getInstance().getFbShareListener()
					.onShareCallBack(false);
		}
	};

	private void postPhoto() {

		SharePhoto photo = new SharePhoto.Builder()
				.setBitmap(mFaceBookSharedBitmap).build();

		ArrayList<SharePhoto> list = new ArrayList<SharePhoto>();
		list.add(photo);
		Log.e(TAG,
				"ready to post photo.BitmapSize:"
						+ getBitmapSize(photo.getBitmap()));

		SharePhotoContent content = new SharePhotoContent.Builder().setPhotos(
				list).build();
		// The dialog path is chosen first whenever the SDK reports it can show photo content.
		boolean canPresentShareDialogWithPhotos = ShareDialog
				.canShow(SharePhotoContent.class);

		if (canPresentShareDialogWithPhotos) {
			Log.e(TAG, "canPresentShareDialogWithPhotos");
			shareDialog.show(content);
		} else if (hasPublishPermission()) {
			Log.e(TAG, "hasPublishPermission");
			ShareApi.share(content, shareCallback);
		} else {
			Log.e(TAG,
					"You need the native Facebook for Android app installed, version 7.0 or higher.");
			// Released here before finishing; onDestroy calls the same release again afterwards.
			VelritoBasePlatform.recyclingFaceBookSharedBitmap();// 回收Bitmap
			if ("zh".equalsIgnoreCase(language)) {
				Toast.makeText(getApplicationContext(),
						"您需要安装版本 7.0 或以上的原生 Android 版 Facebook 应用。",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						getApplicationContext(),
						"You need the native Facebook for Android app installed, version 7.0 or higher.",
						Toast.LENGTH_SHORT).show();
			}
			VelritoFacebookPhotoActivity.this.finish();
			VelritoBasePlatform.getInstance().getFbShareListener()
					.onShareCallBack(false);
		}
	}

	private boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// False when no user is logged in, because the current token is then null.
		return accessToken != null
				&& accessToken.getPermissions().contains("publish_actions");
	}

	/**
	 * 获取图片大小
	 */
	@SuppressLint("NewApi")
	private int getBitmapSize(Bitmap bitmap) {
		// Picks the most accurate size call the running API level offers. For example, below API
		// 12 a bitmap 100 pixels high with 400 bytes per row gives 400 × 100 = 40000 bytes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// API 19
			return bitmap.getAllocationByteCount();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// API 12
			return bitmap.getByteCount();
		}
		// earlier version
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the share dialog's outcome would never reach shareCallback, so
		// the listener would not be told and the activity would not finish.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
