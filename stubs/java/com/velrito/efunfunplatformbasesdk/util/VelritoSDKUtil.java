// Stand-in for the game platform's SDK (a sign-in and billing service that no registry serves).
package com.velrito.efunfunplatformbasesdk.util;

import java.util.Locale;

public class VelritoSDKUtil {

	/**
	 * The device's language code, such as "en" or "zh".
	 */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
