/*
 * Hashes a file's contents with MD5 in 8 KB chunks and returns the digest as lower-case hex
 * through CommonUtils.toHex, so a large file is never read into memory whole.
 */
package com.alterio.autoupdate;

import com.alterio.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/**
	 * The file's MD5 as lower-case hex.
	 */
	public static String getFileMD5String(File file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					digest.update(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			return CommonUtils.toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so the checked exception is rethrown as
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
