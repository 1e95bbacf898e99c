// Stand-in for the game platform's SDK (a sign-in and billing service that no registry serves).
package com.velrito.efunfunplatformbasesdk.listener;

public interface VelritoFBShareListener {

	void onShareCallBack(boolean result);
}
