package com.alterio.autoupdate;

import java.io.File;

public class DeleteFile {

	/**
	 * Deletes the files of a folder whose names match the last part of path, where "*" stands for
	 * any text: ".../Config/*.zip" deletes every zip in Config.
	 */
	public static void deleteFileWithSign(String path) {
		File pattern = new File(path);
		String regex = "\\Q" + pattern.getName().replace("*", "\\E.*\\Q") + "\\E";
		File[] files = pattern.getParentFile().listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && file.getName().matches(regex)) {
				file.delete();
			}
		}
	}
}
