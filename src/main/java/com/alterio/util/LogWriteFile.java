package com.alterio.util;

import com.alterio.common.inface.SDKManager;

/**
 * Writes a line to the log file through DDLLog.
 */
public class LogWriteFile {

	public static void writeLogFile(String content, String tag) {
		DDLLog.V(SDKManager.currentActivity, content, tag);
	}
}
