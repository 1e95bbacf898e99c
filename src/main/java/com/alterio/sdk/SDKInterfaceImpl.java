/*
 * Bridges the game's SDK calls to the VelritoBasePlatform singleton, always acting on
 * UnityPlayer.currentActivity, and reports outcomes to Unity by UnitySendMessage to "GameMain" or
 * through SDKManager.sendUnityMessage. Login runs as a two-stage callback chain: a platform login,
 * then a user-service login. That chain stores the user and server info that pay, bind, user
 * center, invite and enterGame later read, so those calls depend on login having finished. Several
 * bind callbacks replace the stored user. init must run before an invite so the invite title and
 * content are loaded.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.alterio.common.annotations.HasNoPayFaceUI;
import com.alterio.common.inface.SDKEnterGameInterface;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.ConstantUtil;
import com.alterio.util.LogWriteFile;
import com.velrito.efunfunplatformbasesdk.dto.VelritoServerInfo;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.listener.VelritoBindListener;
import com.velrito.efunfunplatformbasesdk.listener.VelritoFBShareListener;
import com.velrito.efunfunplatformbasesdk.listener.VelritoLoginListener;
import com.velrito.efunfunplatformbasesdk.listener.VelritoPayListener;
import com.velrito.efunfunplatformbasesdk.listener.VelritoUserServiceListener;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.fbinvitefri.listener.VelritoFaceBookInviteFriListener;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes SDKInterface calls to VelritoBasePlatform and reports results to the Unity object
 * "GameMain". mUser and mServerInfo stay null until the login callback fills them.
 */
public class SDKInterfaceImpl implements SDKInterface, SDKEnterGameInterface {
	private static String TAG = "LLQ";
	private VelritoUser mUser = null;
	private VelritoServerInfo mServerInfo = null;

	/**
	 * Static and empty until init loads them through ConstantUtil; SDKFBInvite passes them
	 * unchanged as the invite title and content.
	 */
	private static String FBINVITED_TITLE = "";
	private static String FBINVITED_CONTENT = "";

	@Override
	public void init() {
		SDKInit();
	}

	@Override
	public void login() {
		SDKLogin();
	}

	@Override
	@HasNoPayFaceUI
	public void pay(int amount ,Context pActivty) {
		SDKPay();
	}

	@Override
	public void logout() {
		// Logout does not call the platform; it only finishes the current Unity activity.
		Activity activity = UnityPlayer.currentActivity;
		activity.finish();
	}

	@Override
	public void changeAccount() {
		SDKChangeAccount();
	}
	
	@Override
	public void facebookShare(Bundle pBundle) {
		SDKFBShare(pBundle);
	}
	
	/**
	 * Does nothing; tracking requests are dropped.
	 */
	@Override
	public void eventTrack(Bundle pBundle) {
		
	}
	
	/**
	 * Does nothing; invites go through the INVITEFRIENDS message in expandMessage instead.
	 */
	@Override
	public void facebookInviter(Bundle pBundle) {
		
	}

	@Override
	public void enterGame() {
		SDKSetServerInfo();
	}
	
	@Override
	public void expandMessage(Message pMessage) {
		// The codes are constants inherited from the implemented interfaces; any other code is
		// ignored. INTEGRALWALL opens the social page.
		switch (pMessage.what) {
		case BINDACCOUNT:
			SDKBindAccount();
			break;
		case INVITEFRIENDS:
			SDKFBInvite();
			break;
		case SEEKSERVICE:
			SDKUserCenter();
			break;
		case INTEGRALWALL:
			SDKSwitchToFBPage();
			break;
		default:
			break;
		}
	}

	private void SDKInit() {
		FBINVITED_TITLE = ConstantUtil.getStringValue("fbinvitedtitle");
		FBINVITED_CONTENT = ConstantUtil.getStringValue("fbinvitedcontent");
	}

	private void SDKLogin() {
		showLog("do sdk login");
		VelritoBasePlatform.getInstance().velritoLogin(UnityPlayer.currentActivity, new VelritoLoginListener() {

			@Override
			public void onLoginResult(VelritoUser user, VelritoServerInfo serverInfo) {
				// First stage: keep the platform's user and server so the user-service login below
				// can use them.
				mUser = user;
				mServerInfo = serverInfo;
				VelritoBasePlatform.getInstance().velritoUserServiceLogin(
						UnityPlayer.currentActivity, mUser, serverInfo,
						new VelritoUserServiceListener() {

							@Override
							public void onUserServiceResult(int code,String msg, VelritoServerInfo server) {
								// Only code 0 reaches Unity; any other code is dropped silently,
								// so the game receives no login result at all.
								if (code == 0) {
									// The server returned by the user service replaces the one
									// from the first stage.
									mServerInfo = server;
									String uid = mUser.getLoginId();
									String sessionId = mUser.getSessionid();
									String token = mUser.getValue();
									String bind = mUser.getState();
									String mbind = "isbind";
									// A state of "1" yields "nobind"; any other value, including
									// null, yields "isbind". For example, getState() "0" sends
									// bindid "isbind".
									if ("1".equals(bind)) {
										mbind = "nobind";
									}
									JSONObject jsonObject = new JSONObject();
									try {
										jsonObject.put("userid", uid);
										// The key "gameid" carries the user's session id, not a
										// game identifier.
										jsonObject.put("gameid", sessionId);
										jsonObject.put("vtoken", token);
										jsonObject.put("bindid", mbind);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									String messageStr = jsonObject.toString();
									String s = "==id:" + server.getServerid()
											+ "==servername:" + server.getName()
											+ "===addresss:"
											+ server.getAddress();
									UnityPlayer.UnitySendMessage("GameMain",
											"OnThirdLogin", messageStr);
								}
							}
						});
			}
		});
	}

	private void SDKBindAccount() {
		showLog("do sdk bind account");
		VelritoBasePlatform.getInstance().velritoBindGuestUser(UnityPlayer.currentActivity, new VelritoBindListener() {

			@Override
			public void onBindResult(VelritoUser user) {
				showLog("do sdk bind account success userid:"
						+ user.getLoginId());
				// Later pay, invite and user-center calls use the bound account from here on.
				mUser = user;
				UnityPlayer.UnitySendMessage("GameMain",
						"OnMessageVelritoBindSuccess", "isbind");
			}
		}, mUser);
	}

	private void SDKPay() {
		showLog("do sdk pay");
		// The bind listener keeps mUser current if a bind happens during the flow. onPaySuccess
		// only logs, so Unity is not told about the payment here.
		VelritoBasePlatform.getInstance().velritoPay(UnityPlayer.currentActivity, mUser, mServerInfo, SDKManager.roleName, SDKManager.roleid,
						new VelritoBindListener() {

							@Override
							public void onBindResult(VelritoUser user) {
								showLog("do sdk pay bind account success userid:"
										+ user.getLoginId());
								mUser = user;
							}
						}, new VelritoPayListener() {

							@Override
							public void onPaySuccess(int point) {
								showLog("do sdk pay sucess point:" + point);
							}
						});
	}

	private void SDKUserCenter() {
		showLog("do sdk user center");
		VelritoBasePlatform.getInstance().velritoCSCenter(
				UnityPlayer.currentActivity, mUser, mServerInfo,
				SDKManager.roleName, new VelritoBindListener() {

					@Override
					public void onBindResult(VelritoUser user) {
						showLog("do sdk user center bind account success");
						mUser = user;
					}
				});
	}

	private void SDKSetServerInfo() {
		// The id is prefixed, e.g. SDKManager.serverid 12 becomes "nada_12". mServerInfo must
		// already be set by login, or setServerid throws.
		String serverid = "nada_" + String.valueOf(SDKManager.serverid);
		String name = SDKManager.servername;

		mServerInfo.setServerid(serverid);
		mServerInfo.setName(name);
		VelritoBasePlatform.getInstance().saveServerInfo(UnityPlayer.currentActivity, mServerInfo);
	}

	private void SDKChangeAccount() {
		showLog("SDKChangeAccount");
		// Unity is told to log out before the platform switch starts, whatever the switch's
		// outcome.
		UnityPlayer.UnitySendMessage("GameMain", "OnMessageLogout", "");
		VelritoBasePlatform.getInstance().velritoSwitchAccount(
				UnityPlayer.currentActivity);
	}

	private void SDKFBShare(Bundle pBundle) {
		showLog("SDKFBShare");
		
		Context m_Context = UnityPlayer.currentActivity;
		String path = pBundle.getString("DDL_URLPATH");
		
		// The bundle must name an existing, non-empty path; otherwise the method returns after
		// logging, and Unity gets no share callback.
		if (path == null || path.length() <= 0 || !(new File(path).exists())) {			
			showLog("SDKFBShare: path of photo is not right.");
			return;
		}
		
		Bitmap image = BitmapFactory.decodeFile(path);
		VelritoBasePlatform.getInstance().velritoFBPhotoShare(m_Context, image, 100, new VelritoFBShareListener() {

			@Override
			public void onShareCallBack(boolean result) {
				showLog("SDKFBShare success:" + result);
				// Only success is reported, with result "0"; a failed share sends nothing to
				// Unity.
				if (result){
					SDKManager.sendUnityMessage("OnGetShareResultCallBack", "{\"result\":\"0\"}");
				}
			}
		});
	}

	private void SDKFBInvite() {
		Context m_Context = UnityPlayer.currentActivity;
		// Needs both mUser and mServerInfo from a completed login; dereferencing either while null
		// throws.
		VelritoBasePlatform.getInstance().velritoFBInvitingWithLayout(m_Context, mUser.getLoginId(), mServerInfo.getServerid(),  
				FBINVITED_TITLE, FBINVITED_CONTENT, new VelritoFaceBookInviteFriListener() {
			@Override
			public void onResult(boolean b, String goodsKey, int count, String message) {
				// The result goes both to a log file and to logcat.
				LogWriteFile.writeLogFile("SDKFBInvite result:" + b + "==goodsKey:" + goodsKey +
						"==count:" + count + "==message:" + message, TAG);
				Log.w(TAG, "===========SDKFBInvite result:" + b + "==goodsKey:" + goodsKey +
						"==count:" + count + "==message:" + message);
				if (b){
					// On success the invited count goes to Unity as a decimal string, e.g. 3
					// becomes "3".
					SDKManager.sendUnityMessage("OnInviteSuccess", String.valueOf(count));
				}
			}
		});
	}
	
	private void SDKSwitchToFBPage() {
		showLog("SDKSwitchToFBPage");
		String url = "https://www.facebook.com/examplegame/";
		Uri uri = Uri.parse(url);
		// Opens the social page with ACTION_VIEW in whichever app handles the URL.
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		UnityPlayer.currentActivity.startActivity(it);		
	}

	/**
	 * Computes a SHA digest of each signing certificate of the named package, Base64-encodes it
	 * and logs it at error level; nothing is returned. Lookup or algorithm failures are only
	 * logged.
	 */
	public void getHashKey(String packageName) {	
	    PackageInfo info;	   
	    try {	        
	        info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(	 
	                                       packageName, PackageManager.GET_SIGNATURES);	        
	        for (Signature signature : info.signatures)	        {	        	            
	            MessageDigest md;	            
	            md = MessageDigest.getInstance("SHA");	            
	            md.update(signature.toByteArray());	            
	            String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);	           
	            Log.e(TAG, keyHash);	        
	            } 	    
	    } 	    
	    catch (PackageManager.NameNotFoundException e1)	    
	    {	        	        
	    	Log.e("main", "NameNotFoundException");	    
	    } 	    
	    catch (NoSuchAlgorithmException e)	    
	    {	        	        
	    	Log.e("main", "NoSuchAlgorithmException");	   
	    } 
	}
	
	/**
	 * Logs at warning level under TAG with a fixed prefix, so these lines are easy to filter in
	 * logcat.
	 */
	public static void showLog(String msg) {
		Log.w(TAG, "===========" + msg);
	}

}
