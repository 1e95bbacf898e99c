/*
 * Starts the Unity game with a fixed channel string, initializes the platform SDK, and runs the
 * SDK's version and notice check when the base activity calls platformBreakAfterNetCheck. A 200
 * result posts message 1001 to the inherited mHandler. A 300 or 400 result shows a toast and
 * closes the activity. getSDKInterface tells the base activity which SDK interface class to use.
 */
package com.alterio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alterio.common.activity.BaseActivity;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.inface.SDKInterface;
import com.alterio.sdk.SDKInterfaceImpl;
import com.velrito.efunfunplatformbasesdk.listener.VelritoCheckVersionListener;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends BaseActivity {

	/**
	 * Sent as the StartGame argument to the Unity object GameMain in onCreate.
	 */
	private static final String CHANNEL_ID = "NORTHAMERICA";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The message goes out before initSDK, so the game side gets the channel before platform
		// init is called.
		UnityPlayer.UnitySendMessage("GameMain", "StartGame", 
				CHANNEL_ID);
		initSDK();
	}
	
	private void initSDK() {
		SDKInterfaceImpl.showLog("sdk init");
		
		VelritoBasePlatform.initPlatform(MainActivity.this);
	}

	@Override
	public void platformBreakAfterNetCheck() {
		SDKInterfaceImpl.showLog("sdk platformBreakAfterNetCheck");		
		// 版本检测和公告
		VelritoBasePlatform.getInstance().velritoAdAndVersion(this, new VelritoCheckVersionListener() {

			@Override
			public void onCheckVersionResult(int resultCode, boolean is_success) {
				
				
				SDKInterfaceImpl.showLog("sdk platformBreakAfterNetCheck onCheckVersionResult resultCode= " + resultCode + "===is_success= " + is_success);

				// Codes other than 200, 300 and 400 are only logged, and the activity stays open
				// with no next step.
				if (resultCode == 200) {
					// -----检测通过
					mHandler.sendEmptyMessage(1001);

				} else if (resultCode == 400 || resultCode == 300) {
					// -----检测或者需要更新后的异常，直接退出游戏
					// 提示信息
					Toast.makeText(MainActivity.this, "版本更新异常", Toast.LENGTH_SHORT).show();
					// finish closes only this activity, right after the short toast is queued.
					MainActivity.this.finish();
				}
			}
		});

	}

	@Override
	public Class<? extends SDKInterface> getSDKInterface() {
		return SDKInterfaceImpl.class;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@CalledByU3D
	public String getPhoneInfo() {
		return "";
	}
}
