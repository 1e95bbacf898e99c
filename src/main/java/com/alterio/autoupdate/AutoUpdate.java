/*
 * Runs the startup update flow: it fetches a remote version descriptor into the static XMLConfig,
 * compares the installed versionCode and the locally recorded resource version against it, and
 * then either starts the game or queues download, unzip and APK tasks on the ResourceLoader
 * singleton. Check starts the chain, and InitVariable then runs on a worker thread. InitVariable
 * reports back only through mHandler messages, and the handler performs each next step (Start,
 * resUpdate, install, restart) on the thread that created it. The activity, context, config,
 * dialog and resolved storage root are static and shared by every instance and by the static
 * helpers, so a constructor must run before any static method that reads them. Local state is kept
 * in small text files under getSDPath() + config.dirbase + "Config/".
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.Toast;

import com.alterio.common.activity.BaseActivity;
import com.alterio.common.config.AppConfig;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.CommonUtils;
import com.alterio.util.LogWriteFile;
import com.alterio.util.PreferencesUtil;
import com.alterio.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class AutoUpdate {

	private static final String TAG = AutoUpdate.class.getSimpleName();

	// Each constructor overwrites this. The static helpers (DDLMessageBox, getPackageContentPath,
	// restartApp, installAPK) read it, so they need an instance to have been constructed first.
	public static BaseActivity activity = null;
	// InitVariable replaces this object entirely when it switches to the test descriptor URL. Do
	// not keep references to an older XMLConfig across that switch.
	public static XMLConfig config;

	// Both timeouts are in milliseconds and apply only to the reachability probe in InitVariable:
	// 100*1000 = 100000 ms.
	static final int OVARTIME_CONNECT = 100*1000;//100 s
	static final int OVARTIME_READ = 300*1000;//300 s

	// Only the six-argument constructor sets this; otherwise it keeps whatever value an earlier
	// construction left, or null.
	static String channel;

	// When true, resUpdate skips queuing the APK download even if the server apkver is higher than
	// the installed versionCode.
	private static boolean thirdUpdatedApk = false;

	public static void setThirdUpdatedApk(boolean thirdUpdatedApk) {
		AutoUpdate.thirdUpdatedApk = thirdUpdatedApk;
	}

	// Chunk size used to read the small Config text files into memory.
	int BUFF_SIZE = 1024;

	// Tasks are queued in pairs: a download at an even id and its unzip at id + 1. resUpdate
	// appends to this list, and createExtpackageDownloadTask clears it first.
	private Vector<Task> allTask = new Vector<Task>();

	ProgressDialog proDialog = null;

	// Checked when all tasks finish: true makes the handler install the downloaded APK instead of
	// starting the game.
	static boolean needInstallApk;
	// True while the optional extra package is downloading. This routes the DOWN_RESALL and
	// ALLTASK_STOPED handling to the extra-package branches.
	static boolean extpackageDownloading;

	// Single shared loading view. showWaitDialog closes the previous one before creating a
	// replacement.
	static WelcomeLoadingView dialog;

	static String[] _iMkDirs;

	static String DATA_PATH = "";
	static String MKDIR = "";
	static String Version_Path = "";
	static String fromVersionDir = "";

	// Descriptor properties parsed by InitVariable; stays null until that fetch succeeds.
	private Properties pro;
	// Set once asset extraction has started, so the next DOWN_RESALL is treated as the end of
	// extraction rather than of a download.
	private boolean apkUnzipable;
	
	private static Context context;
	// Storage root cached for the life of the process after getSDPath resolves it the first time.
	private static String resPath;

	// Builds a fresh XMLConfig holding the release and test descriptor URLs and stores the
	// activity and app context in the static fields.
	public AutoUpdate(BaseActivity activity, int nAppIconID, String _strURLForXML, String testVerUrl, Context appContext)
	{
		AutoUpdate.activity = activity;
		config = new XMLConfig();
		config.verurl = _strURLForXML;
		config.testverurl = testVerUrl;
		context = appContext;
		
		Log.e(TAG, "AutoUpdate config.verurl:" + config.verurl);
		Log.e(TAG, "AutoUpdate config.testverurl:" + config.testverurl);
		LogWriteFile.writeLogFile("testverurl: " +testVerUrl+"==verurl: "+_strURLForXML, TAG);
	}
	
	// Same as the five-argument constructor, but also records the channel string that eventCount
	// checks.
	public AutoUpdate(BaseActivity activity, int nAppIconID, String _strURLForXML, String testVerUrl, Context appContext, String _channel)
	{
		channel = _channel;
		AutoUpdate.activity = activity;
		config = new XMLConfig();
		config.verurl = _strURLForXML;
		config.testverurl = testVerUrl;
		context = appContext;
		
		Log.e(TAG, "AutoUpdate config.verurl:" + config.verurl);
		Log.e(TAG, "AutoUpdate config.testverurl:" + config.testverurl);
		LogWriteFile.writeLogFile("testverurl: " +testVerUrl+"==verurl: "+_strURLForXML+"==platformTag: "+_channel, TAG);
	}

	// Sends a launch event (message what 202) to SDKManager and then requires mounted external
	// storage. Without it, a dialog appears whose confirm button exits the process.
	public void Check() {
		Message eventMsg = new Message();
		eventMsg.what = 202;
		Bundle data = new Bundle();
		data.putString("event_name", "qd");
		data.putString("event_value", "启动");
		eventMsg.setData(data);
		SDKManager.sendMessage(eventMsg);

		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_no_sdcard")));
		}
		else
		{
			// getAvailableMemorySize() returns free RAM in megabytes, so 200 means 200 MB. A low
			// value only shows a toast; Begin still runs.
			if (getAvailableMemorySize() < 200)
			{
				Toast.makeText(activity, activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_money_short")), Toast.LENGTH_SHORT).show();
			}
			Begin();
		}
	}

	// Lets a Config/urlxml.txt file on storage override the descriptor URL given to the
	// constructor. The network work then runs off the calling thread.
	private void Begin()
	{
		Log.d("DDLLog", "AutoUpdate:Begin");

		// ReadVersionUrl returns true even when the file is absent, so only an IOException or an
		// empty URL leads to the exit dialog.
		if(ReadVersionUrl() && !config.verurl.equals(""))
		{
			InitVariableInThread();
		}
		else
		{
			DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_connection_timeout")));
		}
	}

	// Chooses between first-run extraction from bundled assets and the normal update check.
	private void Start() {
		boolean isAllExists = isAllExists(activity);
		Log.i("Unity", "---是否存在baseall==="+isAllExists);
		String resType = AppStateSaved.getResType();
		Log.i("Unity", "---本地Res类型==="+resType);
		Log.i("Unity", "---AppState本地存在=="+isAppStateExisted());

		// Extraction happens only when the isFirst marker is missing, AppState.txt is absent and
		// assets contain all.zip or baseall.zip. Every other combination ends in resUpdate, so the
		// resType test only changes what gets logged.
		if (isFirst() && !isAppStateExisted()) {
			if (isAllExists) {//全包首次解压
				Log.i("Unity", "---新用户首次大、中包解压任务===");
				copyAssetsResToSdCard();
			}else {//小包首次解压
				Log.i("Unity", "---新用户小包===");
				resUpdate();
			}
		}else if (resType != null) {//AppState 已经存在
			Log.i("Unity", "---老用户正常包===");
			resUpdate();
		}else {//无AppState配置文件
			resUpdate();
		}
	}

	// resource update
	public void resUpdate() {

		// Becomes true once any resource or APK task is queued. If it stays false, the game starts
		// directly.
		boolean needUpdate = false;

		// ReadLocalVer loads config.curresver from version8.txt, writing 0 if the file is missing.
		// The log line below calls it again and rereads the file.
		if (ReadLocalVer()) {
			LogWriteFile.writeLogFile("version8.txt exist:" + ReadLocalVer(), TAG);
			if (!config.IsConfigValid()){
				DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_boot_configuration_errors")));				
				return;
			}else {

				// If the installed versionCode is below apkver and apkurl points to the Play Store
				// without ending in .apk, the store prompt replaces the entire update. The return
				// skips every resource task.
				if(getCurrentVersion() < config.svrapkver)//APK老版本升级
				{
					String mApkUrl = getAppUrl();
					if (mApkUrl != null) {
						if (mApkUrl.contains("play.google.com")&&!mApkUrl.endsWith(".apk")) {//新三方升级apk接入的。
							//10000042 apk 从新三方升级
							mHandler.sendEmptyMessage(AutoUpdateState.DOWNLOAD_GOOGLE_APK);
							return;
						}
					}
				}


				// Must run before queuing tasks, so that a stale APK from an earlier download is
				// removed while a still-valid one is kept.
				DeleteTempApkFile();

				// The target version depends on the install type. Installs carrying base resources
				// aim at baseResVersionUpdated; all others aim at svrresver.
				int resversion = 0;
				if (AppStateSaved.isWithBaseRes()) {
					resversion = config.baseResVersionUpdated;
				}else {
					resversion = config.svrresver;
				}

				int taskId = 0;
				// Example with curresver 3, target 6 and allresver 2: the URL is the incremental
				// one for 4.zip. sub is 3, so pairs for 4.zip, 5.zip and 6.zip get ids 0/1, 2/3
				// and 4/5, and taskId ends at 6.
				if (config.curresver < resversion) {//res update
					needUpdate = true;
					String resUrl = getResUrl(config.curresver);
					// getAllResUrl and getBaseResUrl return the full-archive URL whenever
					// curresver is below the full-package version. Then a single archive replaces
					// every increment.
					if (resUrl.endsWith("all.zip") || resUrl.endsWith("baseall.zip")) {//all.zip 包要更新
						createDownLoadTask(taskId, resUrl);
						taskId = taskId + 2;
					}else {//增量更新
						int sub = getResVersionSub();
						for (int i = 0; i < sub; i++) {
							resUrl = getResUrl(config.curresver + i);
							createDownLoadTask(taskId, resUrl);
							taskId = taskId + 2;
						}
					}
				}
				// The APK task id is taskId + 1, one past the last pair. Example: after three
				// pairs taskId is 6 and the APK gets 7; with no resource tasks it gets 1.
				if (getCurrentVersion() < config.svrapkver && !thirdUpdatedApk)//APK新用户升级。真正升级
				{
					Log.d("DDLLog", "AutoUpdate:222 "+ getAppUrl());
					String mApkUrl = getAppUrl();
					if (mApkUrl != null) {
						// Only direct .apk links or URLs containing cdn are downloaded here. Store
						// links were already handled above.
						if (mApkUrl.endsWith(".apk")||mApkUrl.contains(("cdn"))) {//cdn分发
							needUpdate = true;
							Task task = new DownloadTask(taskId + 1, getAppUrl());
							String tipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_updating_main"));

							task.tipText = tipText;
							allTask.add(task);
						}
					}

				}else {
					Log.d("Unity", "---getCurrentVersion(): " + getCurrentVersion() + "config.svrapkver:" + config.svrapkver + "--"+ thirdUpdatedApk );
				}
			}
		}else {
			DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_local_res_error")));					
			return;
		}

		// The loader receives this task list and mHandler, which later gets DOWN_RESALL. Unlike
		// the other two loader set-ups, no start() call follows init here.
		if (needUpdate) {
			showWaitDialog("");
			ResourceLoader loader = ResourceLoader.getInstance();
			loader.init(allTask, mHandler);			
		}else {
			StartMainGame();			
		}
	}

	/**
	 * 启动解压基础包任务
	 */
	public void copyAssetsResToSdCard() {
		// Queues a single AssetsResToSdCardTask with id 3 that reports progress to the shared
		// dialog. The loader is started immediately, and the extraction's completion arrives as
		// DOWN_RESALL.
		Vector<Task> tasks = new Vector<>();
		showWaitDialog("");

		String tipText = "";

		Task copyAssetsTask = new AssetsResToSdCardTask(3, dialog);
		tipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_extract"));
		copyAssetsTask.tipText=tipText;

		ResourceLoader loader = ResourceLoader.getInstance();

		tasks.add(copyAssetsTask);

		loader.init(tasks, mHandler);
		Log.i("Unity", "==start()1111111111111111");
		loader.start();

		dialog.showProcess();
		apkUnzipable = true;
	}

	/**
	 * 是否首次启动
	 */
	public boolean isFirst() {
		// Reads a marker file name from the first line of the isFirst.txt asset. It reports a
		// first run when Config/<name> does not exist under the storage root. If the asset cannot
		// be read, the result is false, meaning not a first run.
		boolean isFirst = false;

		try {
			InputStream in = activity.getAssets().open("isFirst.txt");
			BufferedReader brd = new BufferedReader(new InputStreamReader(in));
			String isfirst = "Config" + File.separator + brd.readLine();
			brd.close();

			File ret = new File(getSDPath() + config.dirbase + isfirst);

			if (!ret.exists()) {
				isFirst = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return isFirst;
	}

	// Built without an explicit Looper, so it runs on the thread that constructs AutoUpdate.
	// Messages posted by the worker thread and by the loader are therefore handled there, one at a
	// time.
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// config already holds only the test URL at this point, so the refetch reads the test
			// descriptor.
			case AutoUpdateState.TESTSERVERCONNECTION:
				InitVariableInThread();
				break;				
				
			// Single-section setups and selectServerSuccess both post this; maintenance mode stops
			// the flow in chackCopyRes.
			case AutoUpdateState.SELECTSERVER_OK: {					
				chackCopyRes();
			}
			break;

			// Branches are tried in order: extraction just finished, resource version still below
			// target, extra package finished, APK install pending, and otherwise start the game.
			case AutoUpdateState.DOWN_RESALL: {
				if(apkUnzipable) {
					// getResAllVersion reads and then deletes Config/version.txt. A return of -1
					// leaves curresver unchanged. After saving the marker, Start reruns, and the
					// update check now follows because the first-run marker exists.
					int version = getResAllVersion();
					if (version != -1) {
						config.curresver = version;
						SaveLocalVer();
					}
					save_isFirst();
					apkUnzipable = false;
					Start();
				} else if (config.curresver < (AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated : config.svrresver)) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							restartApp();
						}
					});
				} else if(extpackageDownloading) {
					extpackageDownloading = false;
					// The AppState file is deleted before Unity is notified, so the next Start no
					// longer sees the old resource type.
					AppStateSaved.deleteAppStateFile();
					onExtPackageDownloaded();
					if(dialog != null) {
						dialog.colseDialog();
					}
				}else if(needInstallApk){
					Message eventMsg = new Message();
					eventMsg.what = 202;
					Bundle data = new Bundle();
					data.putString("event_name", "gxwc");
					data.putString("event_value", "更新完成");
					eventMsg.setData(data);
					SDKManager.sendMessage(eventMsg);

					// installAPK does nothing unless config.ApkTempFile exists on disk.
					installAPK();
				}else{

					Message eventMsg = new Message();
					eventMsg.what = 202;
					Bundle data = new Bundle();
					data.putString("event_name", "gxwc");
					data.putString("event_value", "更新完成");
					eventMsg.setData(data);
					SDKManager.sendMessage(eventMsg);
					StartMainGame();
				}
			}
			break;

			case AutoUpdateState.INIT_OK: {
				chackCopyRes();
			}
			break;

			case AutoUpdateState.DOWN_UPDATE:
				resUpdate();
				break;

			case AutoUpdateState.DOWNLOAD_GOOGLE_APK:// apk 从新三方升级
				confirmUpdateAPKFromGP(AutoUpdateState.DOWNLOAD_GOOGLE_APK);
				break;

			// Reached after a cancel stops the loader. The handler clears the extra-package flag
			// and closes the dialog without starting or restarting anything.
			case AutoUpdateState.ALLTASK_STOPED:
				if(extpackageDownloading) {
					extpackageDownloading = false;
				}
				if(dialog != null) {
					dialog.colseDialog();
				}
				break;
			case AutoUpdateState.BEGIN_EXTPACKAGE:
				// Set before the tasks are built, so a fast completion already routes to the
				// extra-package branch.
				extpackageDownloading = true;//下载额外包
				createExtpackageDownloadTask();
				break;
			case AutoUpdateState.EXTPACKAGE_CANCEL_LISTENER:
				addCancelExtPackageListener();
				break;
			// Both failure messages use DDLMessageBox, whose only button exits the process.
			case AutoUpdateState.NETWORK_FAIL:
				DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_wifi_weak"))+"！！！！");
				break;
			case AutoUpdateState.INIT_FAIL:
				DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_server_connection_failed")));
				break;
			default:
				break;
			}
		}

	};

	// Counts the incremental packages to fetch. Example: target 6 and curresver 3 give 3. A zero
	// or negative count makes resUpdate's loop run no times.
	private int getResVersionSub() {
		return AppStateSaved.isWithBaseRes() ? (config.baseResVersionUpdated - config.curresver) : (config.svrresver - config.curresver);
	}

	// Picks the base-resource URL scheme or the full one, using the same switch as the version
	// target.
	private String getResUrl(int curresver) {
		return AppStateSaved.isWithBaseRes() ? getBaseResUrl(curresver) : getAllResUrl(curresver);
	}

	// The branch depends on config.curresver, not the argument, so every loop iteration takes the
	// same branch. The argument only picks the number: 4 produces GetResUrl() + "5.zip".
	private String getAllResUrl(int curresver) {
		String _strResUrl;
		if (config.curresver < config.allresver) // allres
		{
			_strResUrl = AppConfig.getInstance().getPropertie("allresurl");
		}
		else
		{
			_strResUrl = config.GetResUrl() + Integer.toString(curresver + 1) + ".zip";
		}
		return _strResUrl;
	}

	// Example: baseResVersionAll 1, curresver 2 and an argument of 2 give baseResUrl +
	// "base3.zip"; with curresver 0 the baseallresurl property is returned instead.
	private String getBaseResUrl(int curresver) {
		String _strResUrl;

		if (config.curresver < config.baseResVersionAll) // allres
		{
			_strResUrl = AppConfig.getInstance().getPropertie("baseallresurl");
		}
		else
		{
			_strResUrl = config.baseResUrl + "base" + Integer.toString(curresver + 1) + ".zip";
		}

		return _strResUrl;
	}

	private String getAppUrl() {
		return config.apkurl;
	}

	// InitVariable catches its own exceptions and posts INIT_FAIL. The catch inside the worker
	// therefore only sees errors thrown outside that block, and drops them silently.
	private void InitVariableInThread()
	{
		try
		{
			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						InitVariable();
					}
					catch(Exception e)
					{
					}
				}
			}).start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// Runs on the worker thread. It first opens the descriptor URL only to confirm that it answers
	// and closes that stream. ParseXML then fetches and parses the same URL into Properties, which
	// become AppConfig's properties and fill config field by field.
	@SuppressWarnings("deprecation")
	private void InitVariable()
	{
		String strURLVersion = config.verurl;

		Log.e(TAG, "strURLVersion: " +strURLVersion);
		LogWriteFile.writeLogFile("strURLVersion: "+strURLVersion, TAG);
		
		// A value that is not an http or https URL fails immediately with INIT_FAIL.
		if(URLUtil.isNetworkUrl(strURLVersion))
		{			
			try
			{ 
				URL url = new URL(strURLVersion);

				HttpURLConnection conn = null;

				conn = (HttpURLConnection)url.openConnection();
				// Asking for identity encoding keeps the server from compressing the response.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.setUseCaches(false);

				conn.setConnectTimeout(OVARTIME_CONNECT);
				conn.setReadTimeout(OVARTIME_READ);
				conn.connect();

				InputStream is = conn.getInputStream();

				if (is == null) // 网络连接失败
				{				
					mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
					return;
				}
				is.close();

				ParseXML parser = new ParseXML();

				try {
					parser.parse(strURLVersion);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
					return;
				}

				pro = parser.getProps();
				AppConfig.getInstance().setProperties(pro);

				// parseInt throws NumberFormatException on a missing or non-numeric value. The
				// outer catch turns that into INIT_FAIL, so allresver, resver, ismaintain, isopen,
				// apkver, section and iver are all required.
				config.allresver = Integer.parseInt(pro.getProperty("allresver"));

				Downloader._CURDOWNLOAD = Integer.parseInt(pro.getProperty("resver"));

				config.nIsServerMaintain = Integer.parseInt(pro.getProperty("ismaintain"));
				config.strServerMaintain = pro.getProperty("strmaintain");

				config.nIsServerOpen = Integer.parseInt(pro.getProperty("isopen"));
				config.strServerOpen = pro.getProperty("stropen");

				config.svrapkver = Integer.parseInt(pro.getProperty("apkver"));

				config.svrresver = Integer.parseInt(pro.getProperty("resver"));

				config.apkurl = pro.getProperty("apkurl");
				config.resurl = pro.getProperty("resurl");

				config.dirbase = pro.getProperty("dirbase");

				config.md5Apk = pro.getProperty("md5apk");
				config.md5AllRes = pro.getProperty("md5allres");
				// Slots run from 0 to svrresver, one per "md5res" + i key. Example: resver 3 fills
				// md5res0 through md5res3.
				config.md5Res = new String[config.svrresver + 1];
				config.resdownurl = pro.getProperty("resdownurl");

				for (int i = 0; i <= config.svrresver; i++) {
					config.md5Res[i] = pro.getProperty("md5res" + Integer.toString(i));
				}

				// AppStateSaved needs the storage root and dirbase. dirbase has just been parsed,
				// and the getSDPath call here also resolves and caches the root.
				AppStateSaved.newInstance(getSDPath(), config.dirbase);

				config.md5Apk = pro.getProperty("md5apk");
				config.md5AllRes = pro.getProperty("md5allres");
				config.md5Res = new String[config.svrresver + 1];
				// serverip may be overwritten below by sectionip1 or later by selectServerSuccess.
				config.serverip = pro.getProperty("serverip");

				for (int i = 0; i <= config.svrresver; i++) {
					config.md5Res[i] = pro.getProperty("md5res" + Integer.toString(i));
				}

				// The section count is clamped to at least 1. Both arrays are sized section + 1
				// and filled from index 1, leaving index 0 null. Example: section 2 reads
				// sectionname1, sectionname2, sectionip1 and sectionip2.
				config.section = Integer.parseInt(pro.getProperty("section"));
				if (config.section <= 0) {
					config.section = 1;
				}

				// 请求不同的分区名
				config.sectionName = new String[config.section + 1];
				for (int i = 1; i <= config.section; i++) {
					config.sectionName[i] = pro.getProperty("sectionname" + Integer.toString(i));
				}

				// 请求不同的分区服列表
				config.sectionIp = new String[config.section + 1];
				for (int i = 1; i <= config.section; i++) {
					config.sectionIp[i] = pro.getProperty("sectionip" + Integer.toString(i));
				}

				config.apkUrlBase = pro.getProperty("apkurlbase");
				config.md5ApkBase = pro.getProperty("md5apkbase");

				if (pro.containsKey("extresurl")) {
					config.extResUrl = pro.getProperty("extresurl");
					config.md5ExtResAll = pro.getProperty("extmd5");
				}

				// Base-resource keys are read only when baseresurl is present. Otherwise the base
				// fields keep the values a new XMLConfig starts with.
				if (pro.containsKey("baseresurl")) {
					config.baseResUrl = pro.getProperty("baseresurl");
					config.md5BaseResAll = pro.getProperty("basemd5allres");
					config.baseResVersionUpdated = Integer.valueOf(pro.getProperty("baseresver").trim());
					config.baseResVersionAll = Integer.valueOf(pro.getProperty("baseallresver").trim());
					config.md5BaseResUpdated = new String[config.baseResVersionUpdated+1];
				}

				// Fills md5 entries from 0 to baseResVersionUpdated; for example, version 2 reads
				// basemd5res0 through basemd5res2.
				for (int i = 0; i <= config.baseResVersionUpdated; i++) {
					config.md5BaseResUpdated[i] = pro.getProperty("basemd5res" + i);
				}

				// iver：当前apk版本超出服务器版本达到此差值时，改用测试地址
				config.iver = Integer.parseInt(pro.getProperty("iver"));
				config.UploadIp = pro.getProperty("uploadip");
				config.UploadPort = pro.getProperty("uploadport");
				config.DownloadIp = pro.getProperty("downloadip");
				config.DownloadPort = pro.getProperty("downloadport");

				if (pro.containsKey("picurl")) // 推荐图片
				{
					config.picurl = pro.getProperty("picurl");
					if (pro.containsKey("picsize")) {
						// With no picsize key the count is 0, so md5Pic has a single empty slot
						// and the loop reads nothing.
						config.picsize = Integer.parseInt(pro.getProperty("picsize"));
					} else {
						config.picsize = 0;
					}
					config.md5Pic = new String[config.picsize + 1];

					for (int i = 1; i <= config.picsize; i++) {
						config.md5Pic[i] = pro.getProperty("md5pic" + i);
					}
				}

				if (pro.containsKey("notice")) // 游戏公告
				{
					config.notice = pro.getProperty("notice");
				}
				if (pro.containsKey("tips")) // tips
				{
					config.tips = pro.getProperty("tips");
				}

				// Example: versionCode 105, apkver 100 and iver 5 give 105 - 100 = 5 >= 5. A fresh
				// XMLConfig holding only the test URL replaces config, and the handler refetches.
				// The test descriptor's own apkver and iver then go through the same comparison.
				int nCurApkVer = getCurrentVersion();
				int iver = nCurApkVer - config.svrapkver;
				if (iver >= config.iver) {
					String testverurl = config.testverurl;
					config = new XMLConfig();
					config.verurl = testverurl;
					mHandler.sendEmptyMessage(AutoUpdateState.TESTSERVERCONNECTION);
					return;
				}

				if (pro.containsKey("feedbackurl")) {
					config.feedbackUrl = pro.getProperty("feedbackurl");
				}

				Log.d("Unity", "version="+config.verurl);

				// isClean is true while clean.txt is missing. cleanBadFiles removes leftover zip
				// pieces and then writes clean.txt, so this happens once per storage root.
				if (isClean()) {//更新后包不完整处理方式
					cleanBadFiles();
				}

				// The "scaz" preference ensures the first-install event is sent only while that
				// preference is empty.
				if (CommonUtils.isEmpty(PreferencesUtil.get("scaz"))) { // 首次安装
					PreferencesUtil.save("scaz", "YES");
					Message eventMsg = new Message();
					eventMsg.what = 202;
					Bundle data = new Bundle();
					data.putString("event_name", "scaz");
					data.putString("event_value", "首次安装");
					eventMsg.setData(data);
					SDKManager.sendMessage(eventMsg);
				}

				// With one section, sectionip1 becomes the server IP directly. INIT_OK also leads
				// straight to chackCopyRes; selectServerSuccess is the other path for setting
				// serverip.
				if (config.section <= 1) // 分区数小于等于1.采用默认的分区策略
				{
					config.serverip = config.sectionIp[1];
					mHandler.sendEmptyMessage(AutoUpdateState.SELECTSERVER_OK);
				} else {
					mHandler.sendEmptyMessage(AutoUpdateState.INIT_OK);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
				return;
			}
		}
		else // ver_url is not a url
		{
			mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
		}
	}

	/**
	 * 取得字符串
	 * @param _strKey
	 */
	public String getProperties(String _strKey)
	{
		// Returns null until InitVariable has stored the parsed properties, and also for unknown
		// keys.
		String _strValue = null;

		if (pro != null) 
		{
			_strValue = (String)pro.get(_strKey);
		}

		return _strValue;
	}

	// Reads the whole file, removes every whitespace character and stores the result as verurl.
	// The path uses config.dirbase as it is before the descriptor has been parsed.
	private boolean ReadVersionUrl() {
		boolean result = false;
		try 
		{
			Log.d("DDLLog", "AutoUpdate:ReadVersionUrl");
			File ret = new File(getSDPath() + config.dirbase + "Config/urlxml.txt");
			Log.d("DDLLog", "AutoUpdate:ReadVersionUrl path:"+ret.getAbsolutePath());

			if (ret.exists()) {
				{
					FileInputStream istream = new FileInputStream(ret);
					String strTemp;

					if (istream != null) {
						byte[] buffer = new byte[BUFF_SIZE];
						ByteArrayOutputStream ostream = new ByteArrayOutputStream();

						while (true) {
							int len = -1;

							len = istream.read(buffer);

							if (len == -1) {
								break;
							}

							ostream.write(buffer, 0, len);
						}

						strTemp = new String(ostream.toByteArray());
						config.verurl = ReplaceBlank(strTemp);

						Log.d("DDLLog", "AutoUpdate:" + config.verurl);
						istream.close();
						ostream.close();
					}
				}
			} else {
				Log.d("DDLLog", "AutoUpdate:ReadVersionUrl " + getSDPath() + config.dirbase + "Config/urlxml.txt");
			}

			// Also reached when the file does not exist, in which case the constructor's URL stays
			// in use.
			result = true;
		} catch (IOException e) {
			result = false;
		}

		return result;
	}

	// Writes curresver as decimal text; for example, 7 becomes "7". getRealFileName creates the
	// Config directory if it is missing.
	public static boolean SaveLocalVer() {
		boolean result = false;
		try 
		{
			FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase, "Config/version8.txt"));
			if (fos != null) {
				Log.d("DDLLog", "SaveLocalVer:" + Integer.toString(config.curresver).getBytes());
				fos.write(Integer.toString(config.curresver).getBytes());
				fos.close();
			}

			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	// Empty content after whitespace removal yields version 0. Non-numeric content throws
	// NumberFormatException, which this method does not catch. A missing file is created holding
	// 0, and the result then comes from SaveLocalVer.
	private boolean ReadLocalVer() {
		boolean result = false;
		try 
		{
			File ret = new File(getSDPath() + config.dirbase + "Config/version8.txt");
			Log.d("ReadLocalVer", "ReadLocalVer version8:" + ret.getAbsolutePath());
			LogWriteFile.writeLogFile("ReadLocalVer version8:" + ret.getAbsolutePath(), TAG);
			if (ret.exists()) {
				{
					FileInputStream istream = new FileInputStream(ret);
					String nVersion;

					if (istream != null) {
						byte[] buffer = new byte[BUFF_SIZE];
						ByteArrayOutputStream ostream = new ByteArrayOutputStream();

						while (true) {
							int len = -1;

							len = istream.read(buffer);

							if (len == -1) {
								break;
							}

							ostream.write(buffer, 0, len);
						}

						nVersion = new String(ostream.toByteArray());
						nVersion = ReplaceBlank(nVersion);

						Log.d("ReadLocalVer", "ReadLocalVer:" + nVersion);
						LogWriteFile.writeLogFile("ReadLocalVer:" + nVersion, TAG);
						if (nVersion == null || "".equals(nVersion)) {
							config.curresver = 0;
						} else {
							config.curresver = Integer.parseInt(nVersion);
							LogWriteFile.writeLogFile("ReadLocalVer config.curresver:" + config.curresver, TAG);
						}

						istream.close();
						ostream.close();
					}
				}

				result = true;
			} else {
				config.curresver = 0;
				result = SaveLocalVer();
			}

		} catch (IOException e) {
			LogWriteFile.writeLogFile("ReadLocalVer IOException:" + e.getMessage(), TAG);
			result = false;			
		}

		return result;
	}

	// Returns the installed versionCode, or 0 when the package lookup fails.
	private int getCurrentVersion() {
		int nCurVersion = 0;
		PackageInfo info;
		try {
			info = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			nCurVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return nCurVersion;
	}

	// Shows a dialog with only a confirm button, and pressing it exits the process, so every
	// message shown here ends the session.
	private static void DDLMessageBox(String strMessage) {
		final AlertDialog ab = new AlertDialog(activity);
		ab.initDialog();
		ab.setMessage(strMessage);
		ab.setTitle(activity.getResources().getString(ResourceUtil.getStringId(
				activity, "ddl_app_name")));

		Button yes = ab.getButtonYes();
		yes.setText(activity.getResources().getString(ResourceUtil
				.getStringId(activity, "ddl_confirm")));
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ab.myDialogCancel();
				System.exit(0);
			}
		});

		Button no = ab.getButtonNo();
		no.setVisibility(View.GONE);
		ab.myDialogShow();
	}

	// Both buttons finish with System.exit(0). Confirm first opens the store page for this
	// package.
	public void confirmUpdateAPKFromGP(final int updateType) {
		final AlertDialog ab = new AlertDialog(activity);
		ab.initDialog();
		ab.setMessage(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_new_gp_apk_update")));
		ab.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_prompt")));

		Button yes = ab.getButtonYes();
		yes.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_confirm")));
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				switch (updateType) {
				case AutoUpdateState.DOWNLOAD_GOOGLE_APK:
					googleAPKDownload();
					break;
				default:
					break;
				}
				System.exit(0);
			}
		});

		Button no = ab.getButtonNo();
		no.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_cancel")));
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ab.myDialogCancel();
				System.exit(0);
			}
		});

		ab.myDialogShow();
	}

	@SuppressLint("NewApi") 
	private void googleAPKDownload()
	{
		final Context mContext = com.unity3d.player.UnityPlayer.currentActivity;
		String appPackageName = mContext.getPackageName();
		try {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) 
		{
			String url = config.apkurl;
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));				
		}
	}


	// Creates a download task and an unzip task that depends on it by id. The unzip reads the file
	// at getSavePath(resUrl) and extracts under the storage root plus dirbase. Example: taskId 2
	// gives download 2 and unzip 3 with needTaskId 2.
	@SuppressLint("NewApi") 
	void createDownLoadTask(int taskId, String resUrl) {
		Task downloadResTask = new DownloadTask(taskId, resUrl);

		String tipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_updating_res"));
		downloadResTask.tipText=tipText;
		allTask.add(downloadResTask);
		String zipPath = getSavePath(resUrl);
		File zipFile = new File(zipPath);							
		Task unZipTask = new UnZipTask(taskId + 1, zipFile, getSDPath() + config.dirbase); 
		unZipTask.needTaskId = downloadResTask.taskId;
		String unZipTipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_extract"));
		unZipTask.tipText = unZipTipText;
		allTask.add(unZipTask);
	}

	// Clearing the list means the extra-package download replaces any queued tasks.
	// setNeedConfirm(false) starts it without a confirmation step.
	private void createExtpackageDownloadTask() {
		allTask.clear();
		String tipText = "";
		showWaitDialog(tipText);

		createDownLoadTask(0, config.extResUrl);

		ResourceLoader loader = ResourceLoader.getInstance();
		loader.init(allTask, mHandler);
		loader.setNeedConfirm(false);
		Log.i("Unity", "==start()22222222222222222222");

		loader.start();//分包不用确认。		

		addCancelExtPackageListener();

		dialog.showProcess();
	}

	// Cancelling the loading dialog opens a confirmation prompt instead of stopping right away.
	private void addCancelExtPackageListener() {
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {			
				cancelExtPackageMessageBox();
			}
		});
	}

	// Converts available RAM from bytes to megabytes: 524288000 / 1048576 = 500.
	private long getAvailableMemorySize() {
		ActivityManager _ActivityManager = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
		_ActivityManager.getMemoryInfo(minfo);
		return minfo.availMem / 1048576L;
	}

	// On confirm, the loading text changes, the cancel listener is removed so a second cancel
	// cannot reopen this prompt, and the loader is stopped.
	private void cancelExtPackageMessageBox() {
		final AlertDialog ab = new AlertDialog(activity);
		ab.initDialog();
		ab.setMessage(activity.getString(ResourceUtil.getStringId(activity,"ddl_cancel_extpackage_tip")));
		if (ab == null || ab.isShowing()) {
			return;
		}
		{
			Button yes = ab.getButtonYes();
			yes.setText(activity.getResources().getString(ResourceUtil.getStringId(activity,"ddl_confirm")));
			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.showLoading(activity.getString(ResourceUtil.getStringId(activity, "ddl_canceling_extpackage")));
					ab.colseDialog();
					dialog.setOnCancelListener(null);
					ResourceLoader.getInstance().stop();
				}
			});
		}
		{
			Button no = ab.getButtonNo();
			no.setText(activity.getResources().getString(ResourceUtil.getStringId(activity,"ddl_cancel")));
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ab.colseDialog();
				}
			});
		}
		ab.myDialogShow();
	}

	// show window
	@SuppressLint("NewApi") 
	public static void showWaitDialog(String strMessage) {
		// Any previous dialog is closed first, so only one loading view is ever open.
		if (dialog != null) {
			dialog.colseDialog();
		}

		dialog = new WelcomeLoadingView(activity);
		dialog.initDialog();
		dialog.myDialogShow();

	}

	// apktemp.txt holds the path of an earlier downloaded APK. That file is kept only while the
	// server version is still newer and its MD5 matches md5Apk. Otherwise the APK, the record file
	// and "<path>_config" are deleted.
	private void DeleteTempApkFile() {
		try {
			String strApkTempFile = getSDPath() + config.dirbase+"Config"+File.separator+"apktemp.txt";
			File ret = new File(strApkTempFile);
			String strApkTempFileName = null;

			if (ret.exists()) {
				{
					FileInputStream istream = new FileInputStream(ret);

					if (istream != null) {
						byte[] buffer = new byte[BUFF_SIZE];
						ByteArrayOutputStream ostream = new ByteArrayOutputStream();

						while (true) {
							int len = -1;

							len = istream.read(buffer);

							if (len == -1) {
								break;
							}

							ostream.write(buffer, 0, len);
						}

						istream.close();
						ostream.close();
						strApkTempFileName  = new String(ostream.toByteArray());
						strApkTempFileName = ReplaceBlank(strApkTempFileName);
						File apkFile = new File(strApkTempFileName);
						// This early return also leaves apktemp.txt in place, so the same check
						// runs on the next launch.
						if (getCurrentVersion() < config.svrapkver && apkFile.exists() && config.md5Apk.equalsIgnoreCase(MD5Util.getFileMD5String(apkFile))){//符合条件则不删除
							return;
						}
						// Skips paths shorter than five characters, such as the empty string
						// ReplaceBlank returns for a blank file.
						if(strApkTempFileName.length() >= 5)
						{
							delFile(strApkTempFileName);
						}
					}
					delFile(strApkTempFile);
					File configFile = new File(strApkTempFileName + "_config");
					if (configFile != null && configFile.exists()) {
						if (configFile.exists()) {
							configFile.delete();						
						}
					}
				}

			}

		} catch (IOException e) {
		}
	}

	// Records where the APK was saved so that DeleteTempApkFile can find it on a later launch.
	private static void SaveTempApkFile(String strTempApkFile) {
		try {
			FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase, "Config/apktemp.txt"));

			if (fos != null) {
				fos.write(strTempApkFile.getBytes());
				fos.close();
			}
		} catch (IOException e) {
		}
	}

	// Reads the first line of Config/version.txt as an integer, or -1 when it is missing or blank.
	// The file is then deleted, so each value is used only once.
	public static int getResAllVersion(){
		int version = -1;
	    String path = getSDPath() + config.dirbase + "Config/version.txt";
	    File file = new File(path);
	    if(file.exists()){
	    	FileInputStream is = null;
	    	DataInputStream dis = null;
	    	String line = null;
	    	try {
	    		is = new FileInputStream(file);
	    		dis = new DataInputStream(is);
				line = dis.readLine();
				if (line != null && !line.trim().equals("")){
					version = Integer.valueOf(line);
				}
			} catch (IOException e) {
			} finally{
				try {
					if (dis != null){
						dis.close();
					}
					if (is != null){
						is.close();
					}
				} catch (IOException e) {
				}
			}
	        file.delete();
	    }
	    return version;
	}

	// Closes the loading dialog and resets AppStateSaved. The game launches only when the
	// descriptor's isopen is 1; otherwise stropen is shown in the exit dialog.
	private void StartMainGame() {
		// 再启动游戏
		if (dialog != null) {
			dialog.myDialogCancel();
			dialog.colseDialog();
		}

		AppStateSaved.reset();

		if (config.nIsServerOpen == 1) {
			Message eventMsg = new Message();
			eventMsg.what = 202;
			Bundle data = new Bundle();
			data.putString("event_name", "qdyx");
			data.putString("event_value", "启动unity进入游戏");
			eventMsg.setData(data);
			SDKManager.sendMessage(eventMsg);
			activity.StartGame();
		} else {
			DDLMessageBox(config.strServerOpen);
		}
	}

	// Maps a URL to a local file name under Config. Example: ".../p/5.zip" gives "5" and "zip", so
	// the result is root + dirbase + "Config/5.zip".
	public static String getSavePath(String strPath) {
		String fileNa = strPath.substring(strPath.lastIndexOf("/") + 1,
				strPath.lastIndexOf("."));
		String fileEx = strPath.substring(strPath.lastIndexOf(".") + 1,
				strPath.length());
		return getSDPath() + config.dirbase + "Config/" + fileNa + "." + fileEx;
	}

	// Opens the system package installer through a file URI, then finishes the activity and ends
	// the process.
	private static void InstallAPK(File f) 
	{
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(f),
				"application/vnd.android.package-archive");
		activity.startActivity(intent);
		activity.finish();
		System.exit(0);
	}

	private void delFile(String strFileName) {
		File myFile = new File(strFileName);
		if (myFile.exists()) {
			myFile.delete();
		}
	}

	// The root is resolved once per process. The saved preference is reused only when its dirbase
	// Config directory exists; otherwise firstRecordResPath picks a new root and saves it.
	public static String getSDPath() {
		if (CommonUtils.isEmpty(resPath)) {
			String savePath = PreferencesUtil.get("resPath");
			if (CommonUtils.isEmpty(savePath) || !checkResVaild()) {
				savePath = firstRecordResPath();
				PreferencesUtil.save("resPath", savePath);				
			}
			
			resPath = savePath;
		}
		
		Log.d("Unity", "resPath====" + resPath);
		LogWriteFile.writeLogFile("getSDPath:" + resPath, TAG);
		return resPath;
	}
	
	// Valid means a non-empty saved root that already contains dirbase + "Config". This depends on
	// config.dirbase having been parsed.
	private static boolean checkResVaild() {
		String savePath = PreferencesUtil.get("resPath");
		LogWriteFile.writeLogFile("checkResVaild savePath:" + savePath, TAG);
		boolean result = CommonUtils.isEmpty(savePath);		
		if(result) {
			return false;
		}		
		File resPath = new File(savePath + config.dirbase +"Config");
		LogWriteFile.writeLogFile("checkResVaild resPath:" + resPath.getAbsolutePath(), TAG);
		return resPath.exists();
	}
	
	// Preference order: an existing install found by findExistingResPath; the non-removable volume
	// if it has more than 2 GiB (2147483648 bytes) free; the removable volume if it does;
	// otherwise whichever has more space; and finally the app's own files directory.
	private static String firstRecordResPath() {
		String[] sdPaths = new String[]{getStoragePath(context, false),getStoragePath(context, true)};
		Log.d("Unity", "==sdPaths[0]==" + sdPaths[0]);
		Log.d("Unity", "==sdPaths[1]==" + sdPaths[1]);
		LogWriteFile.writeLogFile("firstRecordResPath sdPaths 0:" + sdPaths[0] + "===sdPaths 1:" + sdPaths[1], TAG);
		long defaultSize = 0L;
		long externalSize = 0L;
		long memorySize = (1024L*1024*1024*2);

		// This early value appears only in the log. The comparison below measures the removable
		// volume again.
		externalSize = sdPaths[1] != null ? getAvailableMemorySize(new File(sdPaths[1])) : 0;

		String sdPath = null;
		String existPath = findExistingResPath(sdPaths);
		Log.d("Unity", "==existPath==" + existPath);		
		LogWriteFile.writeLogFile("firstRecordResPath existPath:" + existPath, TAG);
		if (CommonUtils.isEmpty(existPath)) {
			if (sdPaths[0] != null){
				defaultSize = getAvailableMemorySize(new File(sdPaths[0]));

				if (defaultSize > memorySize)
				{
					Log.d("Unity", "==defaultSize > memorySize==");
					sdPath = sdPaths[0];
				} else{
					if(sdPaths[1] != null) {

						externalSize = getAvailableMemorySize(new File(sdPaths[1]));
						if (externalSize > memorySize)
						{
							Log.d("Unity", "==externalSize > memorySize==");
							sdPath = sdPaths[1];
						}else{
							Log.d("Unity", "==defaultSize:" + defaultSize + "||externalSize:" + externalSize +"||sdPath" + sdPath);
							// Example: 1.5 GiB free on the built-in volume and 1 GiB on the
							// removable one, both under 2 GiB, so the built-in volume wins.
							if (defaultSize > externalSize) {
								sdPath = sdPaths[0];
							}else{
								sdPath = sdPaths[1];
							}
						}				
					}else {
						Log.d("Unity", "==all null sdcard==");					
						sdPath = getPackageContentPath();
					}
				}
			}else {
				if(sdPaths[1] != null) {//内置存储为null
					sdPath = sdPaths[1];
				}else {
					Log.d("Unity", "==all null sdcard==");				
					sdPath = getPackageContentPath();
				}
			}

			Log.d("Unity", "==compare size==defaultSize:" + defaultSize + "||externalSize:" + externalSize +"||sdPath" + sdPath);
			if (CommonUtils.isEmpty(sdPath)) {
				sdPath = getPackageContentPath();
			} else {
				// A chosen volume gets the app-specific suffix. mkdir creates only the last
				// directory level.
				sdPath = sdPath + "/Android/data/" + activity.getPackageName() + "/files";
				File dir = new File(sdPath);
				if (!dir.exists()) {
					dir.mkdir();
				}
			}

			LogWriteFile.writeLogFile("firstRecordResPath sdPath:" + sdPath, TAG);
			Log.i("Unity", "==first sdPath:"+sdPath);
			return sdPath;
		}
		return existPath;
	}	

	// Returns the app's external files directory when storage is mounted and that directory is
	// available, otherwise its internal files directory. With no activity it returns null.
	private static String getPackageContentPath() {
		if (activity == null) {
			Log.d("Unity", "==AutoUpdate.activity is null==" + activity);
			return null;
		}

		String dataPath = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			File baseDirFile = activity.getExternalFilesDir(null) ;	
			if (baseDirFile == null) {						
				baseDirFile = activity.getFilesDir();
				dataPath = baseDirFile.getAbsolutePath();
			}else{
				dataPath = baseDirFile.getAbsolutePath();
			}				
		}
		else{//外置sdcard不可用，使用内置
			File baseDirFile = activity.getFilesDir();
			dataPath = baseDirFile.getAbsolutePath();
		}

		return dataPath;
	}
	
	// Takes the "/Android/data/..." suffix of the app's own directory and probes each volume for
	// suffix + dirbase + "Config". Example: "/storage/emulated/0/Android/data/pkg/files" gives the
	// suffix "/Android/data/pkg/files".
	private static String findExistingResPath(String[] sdPaths) {
		if (CommonUtils.isEmpty(sdPaths)) return null;
		
		String existPath = null;
		
		String dataPath = getPackageContentPath();
		if (CommonUtils.isEmpty(dataPath)) {
			Log.d("Unity", "==dataPath is null==" + dataPath);
			showSDPathExceptionDialog();
		}else{
			Log.e("Unity", "findExistingResPath dataPath:"+ dataPath);
			LogWriteFile.writeLogFile("findExistingResPath dataPath:" + dataPath, TAG);
			int index = dataPath.indexOf("/Android/data");
			if (index > 0) {
				dataPath = dataPath.substring(dataPath.indexOf("/Android/data"));				
			}else {
				showSDPathExceptionDialog();
				return existPath;
			}

			File sdDir = null;
			for (String sd : sdPaths) {
				sdDir = new File(sd + dataPath + config.dirbase + "Config");
				if (sdDir.exists()) {
					existPath = sd + dataPath;
					break;
				}
			}	
		}
		return existPath;
	}

	// Posts a long toast on SDKManager's current activity, so it can be called from any thread.
	private static void showSDPathExceptionDialog() {
		SDKManager.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String message = activity.getResources().getString(ResourceUtil.getStringId(
						activity, "ddl_sdcard_exception"));
				Toast.makeText(SDKManager.currentActivity, message, Toast.LENGTH_LONG).show();
				Log.e("Unity", "游戏进入失败，请您重启手机后，再尝试进入游戏，谢谢！");
			}
		});
	}
	
	// Measures the space left on the saved root in bytes.
	public static long getCurrentAvailableMemorySize() {
		String savePath = PreferencesUtil.get("resPath");
		LogWriteFile.writeLogFile("getCurrentAvailableMemorySize savePath:" + savePath, TAG);
		return getAvailableMemorySize(new File(savePath));
	}
	
	/**
	 * 获取路径所在存储的可用空间（字节）
	 * 
	 * @param file
	 * @return
	 */
	public static long getAvailableMemorySize(File file) {
		// A null or missing path counts as 0 bytes. Otherwise the result is blocks times block
		// size; for example, 500000 blocks of 4096 bytes give 2048000000.
		if (file == null || !file.exists())
			return 0;
		StatFs stat = new StatFs(file.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * 
	 * @param baseDir
	 *            sdcard的地址
	 * @param absFileName
	 *            目标文件的路径
	 * @return
	 */
	public static File getRealFileName(String baseDir, String absFileName) {
		// Splits the path on "/" and re-decodes each segment from ISO-8859-1 bytes as GB2312. It
		// creates the parent directories and returns the file. Example: "Config/version8.txt"
		// creates baseDir/Config and returns baseDir/Config/version8.txt.
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				String substr = dirs[i];
				try {
					substr = new String(substr.getBytes("8859_1"), "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, substr);
			}
			if (!ret.exists())
				ret.mkdirs();
			String substr = dirs[dirs.length - 1];
			try {
				substr = new String(substr.getBytes("8859_1"), "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ret = new File(ret, substr);
			return ret;
		} else if (dirs.length == 1) {
			ret = new File(ret, absFileName);
			return ret;
		}
		return ret;
	}

	// 去除字符串中的回车、换行符、制表符等
	public static String ReplaceBlank(String str) 
	{
		// Because the pattern includes \s*, every whitespace character is removed, including
		// spaces inside the text. Null input returns an empty string.
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	public String readAssetTxt(Context context, String fileName) {
		// Lines are joined without separators; any error returns null.
		String info = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(context
					.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			LineNumberReader reader = new LineNumberReader(bufReader);
			info = "";
			String line = reader.readLine();
			while (line != null) {
				info = info + line;
				line = reader.readLine();
			}
			reader.close();
			bufReader.close();
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}

	/**
	 * 检查asset中是否包含all.zip文件
	 * 
	 * @param context
	 * @return
	 */
	public boolean isAllExists(Context context) {
		// True when the XMLConfig.DIR2 asset folder lists all.zip or baseall.zip; an IOException
		// counts as not found.
		boolean flag = false;
		AssetManager assetManager = context.getAssets();
		String[] children = null;
		try {
			children = assetManager.list(XMLConfig.DIR2);
			if (children != null && children.length != 0) {
				for (int i = 0; i < children.length; i++) {
					String name = children[i];
					if ("all.zip".equals(name)
							|| "baseall.zip".equals(name)) {
						return true;
					}
				}
			}
		} catch (IOException e) {
		}
		return flag;
	}

	/**
	 * 检查sd卡中是否需要清理坏文件
	 * 
	 * @return
	 */
	public boolean isClean() {
		// True means cleaning is still needed, because clean.txt has not been written yet.
		boolean flag = true;
		File ret;
		try
		{
			ret = new File(getSDPath() + config.dirbase+"Config/clean.txt");
			if (ret.exists()) {
				flag = false;
			}
		}
		catch(Exception e)
		{			
		}
		return flag;
	}

	/**
	 * 清理坏的文件,主要zip文件包
	 */
	private boolean cleanBadFiles() {
		// Passes three wildcard patterns under Config to DeleteFile, then records completion in
		// clean.txt.
		DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase
				+ "Config/*.zip");

		DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase
				+ "Config/*.zip_");

		DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase
				+ "Config/*.zip_Config");

		return save_isClean();
	}

	private boolean save_isClean() {
		// Writing "true" into clean.txt makes isClean return false from then on.
		boolean result = false;
		try {
			FileOutputStream fos = new FileOutputStream(
					getRealFileName(getSDPath() + config.dirbase,
							"Config/clean.txt"));
			if (fos != null) {
				fos.write("true".getBytes());
				fos.close();
			}
			result = true;
		} catch (IOException e) {

		}
		return result;
	}

	// Overwrites the server IP chosen from the descriptor, then continues through the same handler
	// step as a single-section setup.
	public void selectServerSuccess(String serverIp, String serverName) {
		config.serverip = serverIp;		
		mHandler.sendEmptyMessage(AutoUpdateState.SELECTSERVER_OK);
	}

	static boolean save_isFirst() {
		// Writes the same marker file that isFirst checks, which ends first-run handling for this
		// storage root.
		boolean result = false;
		try {
			InputStream in = activity.getAssets().open("isFirst.txt");
			BufferedReader brd = new BufferedReader(new InputStreamReader(in));
			String isfirst = "Config" + File.separator + brd.readLine();
			brd.close();

			FileOutputStream fos = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, isfirst));
			if (fos != null) {
				fos.write("true".getBytes());
				fos.close();
			}

			result = true;
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	public static void eventCount(String eventId) {
		if(CommonUtils.isNotEmpty(channel) && CommonUtils.isNotEmpty(eventId)){
		}
	}

	// A maintenance flag of 1 shows strmaintain and exits on confirm; any other value continues to
	// Start.
	public void chackCopyRes() {
		if (config.nIsServerMaintain == 1) {
			DDLMessageBox(config.strServerMaintain);
		} else {
			Start();
		}
	}

	// Waits for the command to finish. It returns false only when starting or waiting throws; the
	// process exit status is not checked.
	public boolean execCommand(String command) {

		Log.d("Unity", "----execCommand-----");
		boolean result = true;
		try {
			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec(command);
			proc.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	static void installAPK() {
		// The path is saved before the installer opens, because InstallAPK ends the process.
		File myFile = new File(config.ApkTempFile);
		if (myFile.exists()) // 检测
		{
			String strTempApkFile = config.ApkTempFile;
			SaveTempApkFile(strTempApkFile);
			InstallAPK(myFile);
		}
	}

	public void showDownloadExtraPackage() {
		// Posting through the handler makes the extra-package setup run on the handler's thread
		// whatever the caller's thread.
		mHandler.sendEmptyMessage(AutoUpdateState.BEGIN_EXTPACKAGE);
	}

	public boolean isBasePackage() {
		return AppStateSaved.isWithBaseRes();
	}

	public String getExtraPackageSize() {
		// Content length comes back as -1 when the server omits it, and that value is passed to
		// the formatter. Any exception returns "-1". The request runs on the calling thread.
		String size = "-1";
		try {
			URL u= new URL(config.extResUrl);
			 HttpURLConnection uc;
			uc = (HttpURLConnection) u.openConnection();
			uc.setRequestProperty ("Accept-Encoding", "identity");
			long totalBytes = uc.getContentLength();

			size = Strings.getUnitFileSize(totalBytes);
		} catch (Exception e) {
			Log.d("DDLLog", "AutoUpdate:getExtraPackageSize -1");
		}
		return size;
	}

	public void onExtPackageDownloaded() {
		// Notifies the Unity object MainLogic through its OnPackageDownloaded method with an empty
		// argument.
		com.unity3d.player.UnityPlayer.UnitySendMessage ("MainLogic", "OnPackageDownloaded", "");
	}

	// Uses reflection on StorageVolume to list volumes and returns the path of the first one whose
	// removable flag equals the argument. It returns null when none match or reflection fails.
	private static String getStoragePath(Context mContext, boolean is_removale) {  
		StorageManager mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);  
		Class<?> storageVolumeClazz = null;
		String path = null;
		try { 
			storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");   
			Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");  
			Method getPath = storageVolumeClazz.getMethod("getPath");  
			Method isRemovable = storageVolumeClazz.getMethod("isRemovable");  
			Object result = getVolumeList.invoke(mStorageManager);  
			final int length = Array.getLength(result);  
			for (int i = 0; i < length; i++) {  
				Object storageVolumeElement = Array.get(result, i);  
				path = (String) getPath.invoke(storageVolumeElement);
				boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);  
				if (is_removale == removable) {  
					return path;  
				}  
			}  
		} catch (ClassNotFoundException e) {  
			e.printStackTrace();  
		} catch (InvocationTargetException e) {  
			e.printStackTrace();  
		} catch (NoSuchMethodException e) {  
			e.printStackTrace();  
		} catch (IllegalAccessException e) {  
			e.printStackTrace();  
		}  
		return null;  
	}  

	public static boolean isAppStateExisted()
	{
		// AppState.txt under the resource root marks an install whose resource type was already
		// recorded.
		File file = new File(getSDPath() + config.dirbase + "Config/AppState.txt");


		return file.exists();
	}

	public void DeleteFile(File file) {
		// Deletes depth-first: children first, then the emptied directory. An unreadable or empty
		// directory is deleted directly.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File childFile[] = file.listFiles();
				if (childFile == null || childFile.length == 0) {
					file.delete();
					return;
				}
				for (File f : childFile) {
					DeleteFile(f);
				}
				file.delete();
			}
		}
	}

	// Schedules the launch intent with an RTC alarm at time 1, which is already past and so fires
	// promptly. It then finishes the activity and kills the process, so the flow starts over on
	// relaunch.
	public static void restartApp () {
		Log.i("Unity", "==restartApp1=="+activity.getPackageName());
		Intent i1 = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getPackageName());

		PendingIntent intent = PendingIntent.getActivity(activity,0,i1,PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC,1,intent);
		activity.finish();
		Log.i("Unity", "==overApp00==" + activity.getApplicationContext());
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
}
