// Stand-in for the game platform's SDK (a sign-in and billing service that no registry serves):
// no network check, an up-to-date version, a guest made up at login, no payment and no Facebook
// invite. Each call is logged under the tag VelritoPlatform.
package com.velrito.efunfunplatformbasesdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.alterio.common.activity.BaseActivity;
import com.velrito.efunfunplatformbasesdk.dto.VelritoServerInfo;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.listener.VelritoBindListener;
import com.velrito.efunfunplatformbasesdk.listener.VelritoCheckVersionListener;
import com.velrito.efunfunplatformbasesdk.listener.VelritoFBShareListener;
import com.velrito.efunfunplatformbasesdk.listener.VelritoLoginListener;
import com.velrito.efunfunplatformbasesdk.listener.VelritoPayListener;
import com.velrito.efunfunplatformbasesdk.listener.VelritoUserServiceListener;
import com.velrito.efunfunplatformbasesdk.ui.VelritoFacebookPhotoActivity;
import com.velrito.fbinvitefri.listener.VelritoFaceBookInviteFriListener;

import java.util.Random;
import java.util.UUID;

public class VelritoBasePlatform {

	private static final String TAG = "VelritoPlatform";

	/** What the version check answers: 200, up to date; a test may set 300 or 400. */
	public static int versionCheckCode = 200;

	private static VelritoBasePlatform instance;
	private static Bitmap faceBookSharedBitmap;

	private VelritoUser user;
	private VelritoServerInfo serverInfo;
	private VelritoFBShareListener fbShareListener;

	public static synchronized VelritoBasePlatform getInstance() {
		if (instance == null) {
			instance = new VelritoBasePlatform();
		}
		return instance;
	}

	/**
	 * The platform's own network check is not rebuilt: the game goes on at once.
	 */
	public static void initPlatform(Activity activity) {
		Log.i(TAG, "initPlatform");
		((BaseActivity) activity).platformBreakAfterNetCheck();
	}

	public void velritoAdAndVersion(Activity activity, VelritoCheckVersionListener listener) {
		Log.i(TAG, "velritoAdAndVersion: " + versionCheckCode);
		listener.onCheckVersionResult(versionCheckCode, versionCheckCode == 200);
	}

	/**
	 * Signs in a new guest (state "1": not bound).
	 */
	public void velritoLogin(Activity activity, VelritoLoginListener listener) {
		user = new VelritoUser(String.valueOf(100000 + new Random().nextInt(900000)),
				UUID.randomUUID().toString(), UUID.randomUUID().toString(), "1");
		serverInfo = new VelritoServerInfo();
		Log.i(TAG, "velritoLogin: guest " + user.getLoginId());
		listener.onLoginResult(user, serverInfo);
	}

	public void velritoUserServiceLogin(Activity activity, VelritoUser user, VelritoServerInfo serverInfo,
			VelritoUserServiceListener listener) {
		Log.i(TAG, "velritoUserServiceLogin: " + user.getLoginId());
		listener.onUserServiceResult(0, "ok", serverInfo);
	}

	public void velritoBindGuestUser(Activity activity, VelritoBindListener listener, VelritoUser guest) {
		user = new VelritoUser(guest.getLoginId(), guest.getSessionid(), guest.getValue(), "0");
		Log.i(TAG, "velritoBindGuestUser: " + user.getLoginId());
		listener.onBindResult(user);
	}

	/**
	 * No billing here: the payment is never made, so onPaySuccess is not called.
	 */
	public void velritoPay(Activity activity, VelritoUser user, VelritoServerInfo serverInfo, String roleName,
			String roleId, VelritoBindListener bindListener, VelritoPayListener payListener) {
		Log.i(TAG, "velritoPay: user " + (user == null ? null : user.getLoginId()) + " role " + roleName
				+ " " + roleId + ": unpaid");
	}

	public void velritoCSCenter(Activity activity, VelritoUser user, VelritoServerInfo serverInfo, String roleName,
			VelritoBindListener listener) {
		Log.i(TAG, "velritoCSCenter: user " + (user == null ? null : user.getLoginId()) + " role " + roleName);
	}

	public void velritoSwitchAccount(Activity activity) {
		Log.i(TAG, "velritoSwitchAccount: " + (user == null ? null : user.getLoginId()) + " signed out");
		user = null;
	}

	public void saveServerInfo(Activity activity, VelritoServerInfo info) {
		serverInfo = info;
		Log.i(TAG, "saveServerInfo: " + info.getServerid() + " " + info.getName());
	}

	/**
	 * Keeps the photo and the listener for VelritoFacebookPhotoActivity, which does the share.
	 */
	public void velritoFBPhotoShare(Context context, Bitmap bitmap, int quality, VelritoFBShareListener listener) {
		Log.i(TAG, "velritoFBPhotoShare: " + bitmap.getWidth() + "x" + bitmap.getHeight());
		faceBookSharedBitmap = bitmap;
		fbShareListener = listener;
		context.startActivity(new Intent(context, VelritoFacebookPhotoActivity.class));
	}

	public static Bitmap getFaceBookSharedBitmap() {
		return faceBookSharedBitmap;
	}

	public static void recyclingFaceBookSharedBitmap() {
		if (faceBookSharedBitmap != null) {
			faceBookSharedBitmap.recycle();
			faceBookSharedBitmap = null;
		}
	}

	public VelritoFBShareListener getFbShareListener() {
		return fbShareListener;
	}

	/**
	 * No Facebook here: nobody is invited.
	 */
	public void velritoFBInvitingWithLayout(Context context, String loginId, String serverId, String title,
			String content, VelritoFaceBookInviteFriListener listener) {
		Log.i(TAG, "velritoFBInvitingWithLayout: " + loginId + " " + serverId + " " + title + " / " + content);
		listener.onResult(false, "", 0, "not invited");
	}
}
