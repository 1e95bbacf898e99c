/*
 * Holds shared constants for the auto-update code: one bundle key string and a set of int codes.
 * The four STATE_ values mark the state of one resource load, and the rest serve as message or
 * error codes. DownloadTask, for example, posts PROPORTIONSIZE and DOWN_TEXT_UPDATE_PROCESS to its
 * handler and passes NETWORK_FAIL or DOWNLOAD_FAIL to errorCallBack. Every int value here is
 * distinct, so a receiver can tell any two codes apart by value alone.
 */
package com.alterio.autoupdate;

public interface AutoUpdateState {
	public final static String RESOURCE_PATH_KEY = "resource_path";

	/**
	 * 状态标识， 用于区分一次资源加载状态]
	 */
	public static final int STATE_NONE = 10000078;
	/**
	 * 状态标识， 用于区分一次资源加载状态 下载完成
	 */
	public static final int STATE_FINISH = 10000079;
	/**
	 * 状态标识， 用于区分一次资源加载状态 下载中
	 */
	public static final int STATE_LOADING = 10000080;
	/**
	 * 状态标识， 用于区分一次资源加载状态停止状态
	 */
	public static final int STATE_STOPPED = 10000081;

	/**
	 * The codes from here on are used as Message.what values or as error codes. They run upward
	 * from 10000010, but not in strict declaration order.
	 */
	public static final int INIT_OK = 10000010;
	public static final int INIT_FAIL = 10000011;
	public static final int DOWN_UPDATE = 10000012;
	public static final int APK_DOWN_OVER = 10000013;
	public static final int DOWN_RES = 10000014;
	public static final int DOWN_RESALL = 10000015;
	public static final int UNZIP_RES = 10000016;
	public static final int DOWNLOAD_FAIL = 10000017;
	public static final int REDOWNLOAD = 10000019;
	public static final int ISREDOWNLOAD = 10000020;
	public static final int UNZIPFAIL = 10000021;
	public static final int CHECKDATA = 10000022;
	public static final int NETWORK_FAIL = 10000023;
	public static final int PROPORTIONSIZE = 10000024;
	public static final int CHECKRES_OK = 10000025;
	public static final int INITRESTOSDCARD = 10000026;
	public static final int PROPORTIONSIZEFOINITRESTOSDCARD = 10000027;
	public static final int SELECTSERVER_OK = 10000028;
	public static final int TESTSERVERCONNECTION = 10000029;
	public static final int jieyaFiald = 10000030;
	public static final int checkSDXuanqu = 10000031;
	public static final int checkSDXuanquSuc = 10000032;


	public static final int WIFIBROKEN = 10000056;

	public static final int START_TASK = 10000033;
	public static final int EXTPACKAGE_CANCEL = 10000034;
	public static final int ALLTASK_STOPED = 10000035;
	public static final int EXTPACKAGE_CANCEL_LISTENER = 10000036;
	public static final int DOWN_CONFIRM_PROCESS = 10000037;
	public static final int DOWN_TEXT_UPDATE_PROCESS= 10000038;
	/**
	 * Takes 10000018, the one value left between DOWNLOAD_FAIL and REDOWNLOAD, so it clashes with
	 * no other code.
	 */
	public static final int DOWN_TEXT_UPDATE_PROCESS_TIMER= 10000018;
	public static final int BEGIN_EXTPACKAGE = 10000039;
	
	
	public static final int FINISH_TASK = 10000040;
	public static final int DELETE_RES_COMPLETE = 10000041;
	public static final int DOWNLOAD_GOOGLE_APK = 10000042;
	
	public static final int NONET = 10000057;
	public final static int NONET_MORE = 10000058;

}
