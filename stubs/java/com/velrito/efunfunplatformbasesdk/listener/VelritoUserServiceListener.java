// Stand-in for the game platform's SDK (a sign-in and billing service that no registry serves).
package com.velrito.efunfunplatformbasesdk.listener;

import com.velrito.efunfunplatformbasesdk.dto.VelritoServerInfo;

public interface VelritoUserServiceListener {

	void onUserServiceResult(int code, String msg, VelritoServerInfo server);
}
