/*
 * Contract a platform SDK adapter implements so SDKManager can drive it. SDKManager calls init
 * once after creating the adapter, then login, logout, changeAccount, pay and the bundle-based
 * share, track and invite methods from its main-thread handler.
 */
package com.alterio.common.inface;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

public interface SDKInterface {

	/**
	 * No case in SDKManager's handler matches these codes, so a message carrying one of them
	 * reaches the adapter's expandMessage.
	 */
	public static final int USERCENTER = 3;
	public static final int BINDACCOUNT = 5;
	public static final int INVITEFRIENDS = 7;
	public static final int GOSUSWINDOW = 8;
	public static final int EXITSUSWINDOW = 9;
	public static final int SEEKSERVICE = 10;
	public static final int MATCH = 11;
	public static final int ANNOUNCEMENT = 12;
	public static final int INTEGRALWALL = 13;
	public static final int ANTIADDICTION = 14;
	public static final int VIP = 15;

	/**
	 * SDKManager calls this once, right after creating the adapter by reflection.
	 */
	public void init();
	public void login();
	public void changeAccount();
	public void logout();
	public void pay(int payPoint, Context context);
	public void eventTrack(Bundle bundle);
	public void facebookShare(Bundle bundle);
	public void facebookInviter(Bundle bundle);
	void expandMessage(Message msg);
}
