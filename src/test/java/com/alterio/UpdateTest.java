/*
 * Each test seeds the host's server and resource folder, starts MainActivity, and walks the
 * dialogs with click(). This continues until the game starts, the app exits or a message shows,
 * and the resulting files under res and the app's state are then checked. Conditions in until()
 * poll while downloads run on real threads, so every wait is on an observable result rather than a
 * fixed delay.
 */
package com.alterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.alterio.activity.MainActivity;
import com.alterio.autoupdate.AutoUpdate;
import com.alterio.common.inface.SDKManager;
import com.alterio.lovedance.commonlibrary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

/**
 * The update check: unpacking the bundled resources, resource and APK updates, the extra package
 * and the update notice, each against an update server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private GameHost host;

	@Before
	public void setUp() throws Exception {
		host = new GameHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private boolean asked(String start) {
		String text = host.dialogText();
		// A prefix match; when no dialog shows, the null text yields false.
		return text != null && text.startsWith(start);
	}

	/** Starts with resource version 1 and the server at 2, until the size is to be confirmed. */
	private void startWithUpdatePending(byte[] zip) throws Exception {
		// Local resources are at version 1 and the server is at 2, with only 2.zip served, so a
		// single zip is fetched once the update is confirmed.
		host.write("Config/version8.txt", "1");
		host.versionFile("resver", "2");
		host.files.put("res/2.zip", zip);
		host.start();
		host.until(() -> asked("An update of"));
	}

	@Test
	public void firstStartUnpacksTheBundledResources() throws Exception {
		// Without the marker that the default host writes, the app takes the first-start path.
		new File(host.res, "Config/first_start.txt").delete();
		host.versionFile("resver", "5");
		host.start();
		host.until(host::gameStarted);
		assertEquals("5", host.read("Config/version8.txt"));
		assertTrue(new File(host.res, "Config/first_start.txt").exists());
	}

	@Test
	public void firstStartNeedsFreeSpace() throws Exception {
		new File(host.res, "Config/first_start.txt").delete();
		host.versionFile("resver", "5");
		// Only 10 available blocks, well below the 50 MB the message asks for.
		ShadowStatFs.registerStats(host.storage, 100, 10, 10);
		host.start();
		host.until(() -> "Not enough storage: 50 MB free space is needed.".equals(host.dialogText()));
		// Space is restored before retrying, so the second attempt succeeds.
		ShadowStatFs.registerStats(host.storage, 1 << 20, 1 << 20, 1 << 20);
		host.click("btn_yes");
		host.until(host::gameStarted);
		assertEquals("5", host.read("Config/version8.txt"));
	}

	@Test
	public void firstStartUnpacksAgainAfterAFailedWrite() throws Exception {
		new File(host.res, "Config/first_start.txt").delete();
		host.versionFile("resver", "5");
		SharedPreferences preferences = host.app.getSharedPreferences("ddl_preferences", 0);
		preferences.edit().putBoolean("isStorageEnough", true).commit();
		File blocked = new File(host.res, "Config/version.txt");
		// A folder in place of Config/version.txt makes writing that file fail.
		blocked.mkdirs();
		host.start();
		host.until(() -> "The resource package was not found.".equals(host.dialogText()));
		// Removes the empty folder so the retry can write the file.
		blocked.delete();
		host.click("btn_yes");
		host.until(host::gameStarted);
		assertEquals("5", host.read("Config/version8.txt"));
		assertEquals(2, preferences.getLong("unzipSize", 0));
	}

	@Test
	public void incrementalUpdateDownloadsUnzipsAndRetries() throws Exception {
		host.write("Config/version8.txt", "1");
		host.versionFile("resver", "3");
		host.files.put("res/2.zip", GameHost.zip("Config/version.txt", "2", "Config/two.txt", "2"));
		host.files.put("res/3.zip", GameHost.zip("Config/version.txt", "3", "Config/three.txt", "3"));
		host.start();
		host.until(() -> asked("An update of"));
		// Added only after the dialog, because version.xml has already been served. The first
		// fetch of 2.zip gets 500 and the retry gets the file.
		host.failOnce.add("res/2.zip");
		host.click("btn_yes");
		host.until(() -> "The download failed.".equals(host.dialogText()));
		host.click("btn_yes");
		host.until(host::gameStarted);
		assertEquals("3", host.read("Config/version8.txt"));
		// Files from both increments remain, so each zip adds to the folder rather than replacing
		// it.
		assertEquals("2", host.read("Config/two.txt"));
		assertEquals("3", host.read("Config/three.txt"));
	}

	@Test
	public void declinedUpdateQuits() throws Exception {
		// zip() with no pairs still holds the Config/ entry.
		startWithUpdatePending(GameHost.zip());
		host.untilExit(() -> host.click("btn_no"));
		assertFalse(host.gameStarted());
	}

	@Test
	public void unzipNeedsFreeSpace() throws Exception {
		ShadowStatFs.registerStats(host.storage, 100, 10, 10);
		startWithUpdatePending(GameHost.zip("Config/version.txt", "2"));
		host.click("btn_yes");
		host.until(() -> "Not enough storage: 50 MB free space is needed.".equals(host.dialogText()));
		// Nothing was unpacked: the space check stops the update before the zip's files are
		// written.
		assertFalse(new File(host.res, "Config/version.txt").exists());
	}

	@Test
	public void fullPackageReplacesOldResources() throws Exception {
		// No incremental zips are served, so reaching the game depends on the full package alone.
		host.versionFile("resver", "4", "allresver", "4", "allresurl", host.url("full/all.zip"));
		host.files.put("full/all.zip", GameHost.zip("Config/version.txt", "4", "Config/full.txt", "4"));
		host.start();
		host.until(() -> asked("An update of"));
		host.click("btn_yes");
		host.until(host::gameStarted);
		assertEquals("4", host.read("Config/version8.txt"));
		assertEquals("4", host.read("Config/full.txt"));
	}

	@Test
	public void newApkIsDownloadedAndInstalled() throws Exception {
		host.versionFile("apkver", "2", "apkurl", host.url("game.apk"));
		host.files.put("game.apk", "apk".getBytes());
		host.start();
		host.until(() -> asked("An update of"));
		// The install ends in System.exit, which untilExit catches.
		host.untilExit(() -> host.click("btn_yes"));
		Intent install = shadowOf(host.app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK body is saved under the resource folder's Config.
		assertEquals("apk", host.read("Config/game.apk"));
	}

	@Test
	public void newApkInTheStoreOpensTheStore() throws Exception {
		host.versionFile("apkver", "2", "apkurl", "https://play.google.com/store/apps/details?id=x");
		host.start();
		host.until(() -> asked("A new version is available"));
		host.untilExit(() -> host.click("btn_yes"));
		// The store link opens with the app's own package name, not the id in the configured URL.
		assertEquals("market://details?id=" + host.app.getPackageName(),
				shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void extraPackageIsDownloadedOnRequest() throws Exception {
		host.versionFile("extresurl", host.url("ext/extra.zip"));
		host.files.put("ext/extra.zip", GameHost.zip("Config/extra.txt", "x"));
		host.start();
		host.until(host::gameStarted);
		SDKManager.invoke("showDownloadExtraPackage");
		host.until(() -> GameHost.unityGot("MainLogic.OnPackageDownloaded()"));
		assertEquals("x", host.read("Config/extra.txt"));
	}

	@Test
	public void basePackageUpdatesFromItsOwnZipsUntilTheExtraPackage() throws Exception {
		host.write("Config/version8.txt", "1");
		// A CRLF-ended key=value line that marks this install as the base package.
		host.write("Config/AppState.txt", "RES_PACKAGE_TYPE=BASE\r\n");
		// Only base/base2.zip is served even though resver is 5, so the game starts with base
		// version 2.
		host.versionFile("resver", "5", "baseresurl", host.url("base/"), "baseresver", "2", "baseallresver", "0",
				"extresurl", host.url("ext/extra.zip"));
		host.files.put("base/base2.zip", GameHost.zip("Config/version.txt", "2", "Config/base.txt", "2"));
		byte[] extra = GameHost.zip("Config/extra.txt", "x");
		host.files.put("ext/extra.zip", extra);
		MainActivity activity = host.start();
		host.until(() -> asked("An update of"));
		host.click("btn_yes");
		host.until(host::gameStarted);
		assertEquals("2", host.read("Config/base.txt"));
		assertEquals("2", host.read("Config/version8.txt"));
		assertTrue(activity.isBasePackage());
		// The size is the zip's byte count followed by B.
		assertEquals(extra.length + "B", activity.getExtraPackageSize());
		SDKManager.invoke("showDownloadExtraPackage");
		host.until(() -> GameHost.unityGot("MainLogic.OnPackageDownloaded()"));
		// After the download, the activity no longer reports the base package.
		assertFalse(activity.isBasePackage());
	}

	@Test
	public void backKeyStopsTheExtraPackage() throws Exception {
		host.versionFile("extresurl", host.url("ext/extra.zip"));
		// 64 KiB of zeros, stalled after the first 32 KiB, so the download stays at half until
		// stop().
		host.files.put("ext/extra.zip", new byte[1 << 16]);
		host.stall.add("ext/extra.zip");
		host.start();
		host.until(host::gameStarted);
		SDKManager.invoke("showDownloadExtraPackage");
		host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog loading = ShadowDialog.getLatestDialog();
		TextView progress = loading.findViewById(R.id.tv_press_text);
		// 32768 of 65536 bytes gives 50% and 32.0KB/64.0KB.
		host.until(() -> progress.getText().toString().startsWith("Updating resources 50%  32.0KB/64.0KB  "));
		// Pressing back on the loading dialog asks whether to stop, rather than closing the
		// dialog.
		loading.onBackPressed();
		host.until(() -> "Stop downloading the extra package?".equals(host.dialogText()));
		host.click("btn_yes");
		host.until(() -> !loading.isShowing());
		// The stalled download never completes.
		assertFalse(GameHost.unityGot("OnPackageDownloaded"));
	}

	@Test
	public void extraPackageStopsAfterANetworkFailure() throws Exception {
		host.versionFile("extresurl", host.url("ext/extra.zip"));
		host.start();
		host.until(host::gameStarted);
		// Removes the active network before the download is requested.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SDKManager.invoke("showDownloadExtraPackage");
		host.until(() -> "The network is weak or unavailable！！！！".equals(host.dialogText()));
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The back press goes to the dialog shown just before the network warning.
		shown.get(shown.size() - 2).onBackPressed();
		host.until(() -> "Stop downloading the extra package?".equals(host.dialogText()));
		host.click("btn_yes");
		// The static flag is read by reflection until it turns false.
		host.until(() -> !(Boolean) GameHost.get(AutoUpdate.class, "extpackageDownloading"));
	}

	@Test
	public void noticeOpensAndClosesOnItsButton() throws Exception {
		startWithUpdatePending(GameHost.zip());
		// The first dialog shown holds the update notice page; its root view gives access to the
		// other notice views.
		View page = ShadowDialog.getShownDialogs().get(0).findViewById(R.id.ll_gx_page);
		View root = page.getRootView();
		// The backslash-n sequence from the version file's notice shows as a real line break.
		assertEquals("news\nline two", ((TextView) root.findViewById(R.id.tv_gx_content)).getText().toString());
		assertEquals("1.0", ((TextView) root.findViewById(R.id.tv_gx_version)).getText().toString());
		// The notice button toggles the page: the first click makes it visible, the second makes
		// it invisible.
		root.findViewById(R.id.iv_gx_notice_btn).performClick();
		assertEquals(View.VISIBLE, page.getVisibility());
		assertTrue(root.findViewById(R.id.view_bg).getBackground() instanceof ColorDrawable);
		root.findViewById(R.id.iv_gx_notice_btn).performClick();
		assertEquals(View.INVISIBLE, page.getVisibility());
	}
}
