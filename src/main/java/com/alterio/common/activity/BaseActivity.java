package com.alterio.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.lovedance.commonlibrary.R;
import com.unity3d.player.UnityPlayer;

/**
 * Base of the game's activity: creates the Unity view and the SDK bridge, runs the update check
 * once the platform lets the game on, and shows the game when the update is done.
 */
public abstract class BaseActivity extends Activity {

	protected UnityPlayer mUnityPlayer;

	private AutoUpdate autoUpdate;

	/**
	 * 1001: the platform's version check passed, so the update check begins.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1001) {
				autoUpdate = new AutoUpdate(BaseActivity.this, getApplicationInfo().icon,
						getString(R.string.ddl_version_url), getString(R.string.ddl_test_version_url),
						getApplicationContext());
				autoUpdate.Check();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKManager.currentActivity = this;
		mUnityPlayer = new UnityPlayer(this);
		SDKManager.init(getSDKInterface());
	}

	public abstract Class<? extends SDKInterface> getSDKInterface();

	/**
	 * The platform SDK calls this once its network check is over.
	 */
	public void platformBreakAfterNetCheck() {
	}

	/**
	 * The resources are ready and the server is open: the game goes on screen.
	 */
	public void StartGame() {
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}

	@CalledByU3D
	public void showDownloadExtraPackage() {
		autoUpdate.showDownloadExtraPackage();
	}

	@CalledByU3D
	public boolean isBasePackage() {
		return autoUpdate.isBasePackage();
	}

	@CalledByU3D
	public String getExtraPackageSize() {
		return autoUpdate.getExtraPackageSize();
	}
}
