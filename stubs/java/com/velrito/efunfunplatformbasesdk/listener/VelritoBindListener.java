// Stand-in for the game platform's SDK (a sign-in and billing service that no registry serves).
package com.velrito.efunfunplatformbasesdk.listener;

import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;

public interface VelritoBindListener {

	void onBindResult(VelritoUser user);
}
