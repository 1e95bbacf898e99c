// Stand-in for the game platform's SDK (a sign-in and billing service that no registry serves).
package com.velrito.fbinvitefri.listener;

public interface VelritoFaceBookInviteFriListener {

	void onResult(boolean invited, String goodsKey, int count, String message);
}
