package com.alterio.autoupdate;

import android.text.TextUtils;

/**
 * The update's settings: the addresses of the version file, the values read from it, and the
 * local resource version.
 */
public class XMLConfig {

	/**
	 * The assets folder that holds all.zip or baseall.zip; the version file's dirbase names the
	 * same folder under storage.
	 */
	public static final String DIR2 = "ddlres";
	public static final String ASSETSALLRES_BASE = DIR2 + "/baseall.zip";

	public String verurl = "";
	public String testverurl = "";
	/** Read before the version file is, so it starts at the assets folder's name. */
	public String dirbase = "/" + DIR2 + "/";

	public int curresver;
	public int svrresver;
	public int svrapkver;
	public int allresver;
	public int iver;
	public int nIsServerOpen;
	public int nIsServerMaintain;
	public String strServerOpen;
	public String strServerMaintain;

	public String apkurl;
	public String resurl;
	public String resdownurl;
	public String apkUrlBase;
	public String ApkTempFile;
	public String md5Apk;
	public String md5ApkBase;
	public String md5AllRes;
	public String[] md5Res;

	public String extResUrl;
	public String md5ExtResAll;

	public String baseResUrl;
	public String md5BaseResAll;
	public int baseResVersionUpdated;
	public int baseResVersionAll;
	public String[] md5BaseResUpdated = new String[1];

	public int section;
	public String[] sectionName;
	public String[] sectionIp;
	public String serverip;

	public String UploadIp;
	public String UploadPort;
	public String DownloadIp;
	public String DownloadPort;

	public String picurl;
	public int picsize;
	public String[] md5Pic;
	public String notice;
	public String tips;
	public String feedbackUrl;

	/**
	 * The version file named the storage folder and the address of the resource zips.
	 */
	public boolean IsConfigValid() {
		return !TextUtils.isEmpty(dirbase) && !TextUtils.isEmpty(resurl);
	}

	/**
	 * The address that "n.zip" is appended to.
	 */
	public String GetResUrl() {
		return resurl;
	}
}
