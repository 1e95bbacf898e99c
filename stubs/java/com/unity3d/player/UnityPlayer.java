// Stand-in for the Unity engine's player view (the engine itself is not rebuilt): a plain view for
// the game's screen, and UnitySendMessage, the engine's receiving end, which only logs the call.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	/**
	 * Logs gameObject.method(message) under the tag Unity.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
