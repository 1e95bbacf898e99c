package com.alterio.util;

import java.util.Locale;

public class Strings {

	/**
	 * A short size text: 512 gives "512B", 1536 gives "1.5KB", then MB and GB.
	 */
	public static String getUnitFileSize(long bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		}
		String[] units = {"KB", "MB", "GB"};
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f%s", size, units[unit]);
	}
}
