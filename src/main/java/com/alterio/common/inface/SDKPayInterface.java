/*
 * SDKManager's pay handler sends code 100 to getOrderID and any other code to expandMessage.
 */
package com.alterio.common.inface;

import android.os.Message;

/**
 * 通过sdk获取订单号
 */
public interface SDKPayInterface {

	public static final int GETORDERID = 100;

	void getOrderID(Message msg);
	void expandMessage(Message msg);
}
