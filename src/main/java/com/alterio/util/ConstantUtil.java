/*
 * Looks up a string resource by name through the activity that SDKManager holds, so that activity
 * must be set first.
 */
package com.alterio.util;

import com.alterio.autoupdate.ResourceUtil;
import com.alterio.common.inface.SDKManager;

public class ConstantUtil {

	/**
	 * The string resource of that name.
	 */
	public static String getStringValue(String name) {
		return SDKManager.currentActivity.getString(ResourceUtil.getStringId(SDKManager.currentActivity, name));
	}
}
