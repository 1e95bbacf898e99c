/*
 * Robolectric tests that start the game through GameHost with a version file, wait until the host
 * reports the game started, and then drive the Java side the way Unity does. They send message
 * codes through SDKManager.SendUnityMessage or sendMessage and call methods by name through
 * SDKManager.invoke. Each test checks what reached Unity, what was logged, which activity was
 * started or what was stored. idle drains the main looper so that handler work is done before the
 * assertions run.
 */
package com.alterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.alterio.activity.MainActivity;
import com.alterio.common.inface.SDKManager;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.ui.VelritoFacebookPhotoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * What Unity asks of the Java side through SDKManager, once the game has started.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * Role JSON carrying every key setExtendData reads in these tests; zoneId 12 shows up as
	 * nada_12 in the invite and the server info.
	 */
	private static final String ROLE = "{\"roleId\":\"42\",\"zoneId\":\"12\",\"zoneName\":\"Star\",\"roleName\":\"Dancer\","
			+ "\"roleLevel\":\"7\",\"balance\":\"100\",\"partyName\":\"Crew\",\"vip\":\"2\"}";

	private GameHost host;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		host = new GameHost();
	}

	/** Starts the game with a version file changed by the key/value pairs given. */
	private void start(String... versionPairs) throws Exception {
		host.versionFile(versionPairs);
		activity = host.start();
		// Each test begins only after the host reports the game as started.
		host.until(host::gameStarted);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void idle() {
		// Runs the main looper's pending tasks, so messages posted by handlers are handled before
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void login() throws Exception {
		// Code 1 is login; the test waits for Unity's login callback.
		SDKManager.SendUnityMessage(1);
		host.until(() -> GameHost.unityGot("GameMain.OnThirdLogin("));
	}

	/** Sends Unity's message code with a Bundle of the key/value pairs given. */
	private void send(int code, String... pairs) {
		Message message = Message.obtain(null, code);
		Bundle data = new Bundle();
		// Pairs are read two at a time, key then value, so the count must be even.
		for (int i = 0; i < pairs.length; i += 2) {
			data.putString(pairs[i], pairs[i + 1]);
		}
		message.setData(data);
		SDKManager.sendMessage(message);
		idle();
	}

	private static VelritoUser user() throws Exception {
		// Reads the SDK's private mUser field by reflection, to compare the session with what
		// Unity received.
		java.lang.reflect.Field field = SDKManager.getSDKInterface().getClass().getDeclaredField("mUser");
		field.setAccessible(true);
		return (VelritoUser) field.get(SDKManager.getSDKInterface());
	}

	@Test
	public void loginSendsTheGuestToUnity() throws Exception {
		start();
		login();
		VelritoUser user = user();
		// The JSON must carry the user's id, session and token, with nobind for a guest.
		assertTrue(GameHost.unityGot("{\"userid\":\"" + user.getLoginId() + "\",\"gameid\":\"" + user.getSessionid()
				+ "\",\"vtoken\":\"" + user.getValue() + "\",\"bindid\":\"nobind\"}"));
	}

	@Test
	public void loginWaitsForTheTipOfTheVersionFile() throws Exception {
		// A tmsg in the version file holds login back until the tip dialog's yes button is
		// pressed.
		start("tmsg", "Read me");
		SDKManager.SendUnityMessage(1);
		idle();
		assertEquals("Read me", host.dialogText());
		assertFalse(GameHost.unityGot("OnThirdLogin"));
		host.click("btn_yes");
		host.until(() -> GameHost.unityGot("GameMain.OnThirdLogin("));
	}

	@Test
	public void payReachesThePlatformWithTheRoleAndStaysUnpaid() throws Exception {
		start();
		login();
		SDKManager.invoke("setExtendData", ROLE);
		SDKManager.SendUnityMessage(2);
		idle();
		// The platform only logs the pay with the user and the role, and no payment notice reaches
		// Unity.
		assertTrue(GameHost.logged("VelritoPlatform", "velritoPay: user " + user().getLoginId() + " role Dancer 42: unpaid"));
		assertFalse(GameHost.unityGot("PT_ThirdNoticer"));
	}

	@Test
	public void logoutClosesTheGame() throws Exception {
		start();
		// Code 4 finishes the activity.
		SDKManager.SendUnityMessage(4);
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void switchAccountTellsUnityAndThePlatform() throws Exception {
		start();
		login();
		SDKManager.SendUnityMessage(6);
		idle();
		assertTrue(GameHost.unityGot("GameMain.OnMessageLogout()"));
		assertTrue(GameHost.logged("VelritoPlatform", "velritoSwitchAccount: " + user().getLoginId()));
		// Clearing the log lets the second check prove that invoke with "6" also reaches the
		// logout path.
		org.robolectric.shadows.ShadowLog.clear();
		SDKManager.invoke("SendUnityMessage", "6");
		idle();
		assertTrue(GameHost.unityGot("GameMain.OnMessageLogout()"));
	}

	@Test
	public void bindAccountKeepsTheBoundUser() throws Exception {
		start();
		login();
		String guest = user().getLoginId();
		SDKManager.SendUnityMessage(5);
		idle();
		assertTrue(GameHost.unityGot("GameMain.OnMessageVelritoBindSuccess(isbind)"));
		// Binding keeps the guest's id and sets its state to "0".
		assertEquals(guest, user().getLoginId());
		assertEquals("0", user().getState());
	}

	@Test
	public void inviteReachesThePlatformWithTheLoginAndServer() throws Exception {
		start();
		login();
		SDKManager.invoke("setExtendData", ROLE);
		SDKManager.SendUnityMessage(7);
		idle();
		assertTrue(GameHost.logged("VelritoPlatform", "velritoFBInvitingWithLayout: " + user().getLoginId()
				+ " nada_12 Dance with me / Join me in the game!"));
		assertFalse(GameHost.unityGot("OnInviteSuccess"));
	}

	@Test
	public void userCenterAndFacebookPage() throws Exception {
		start();
		login();
		SDKManager.SendUnityMessage(10);
		SDKManager.SendUnityMessage(13);
		idle();
		assertTrue(GameHost.logged("VelritoPlatform", "velritoCSCenter: user " + user().getLoginId()));
		Intent page = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Code 13 opens the page through an ACTION_VIEW intent.
		assertEquals("https://www.facebook.com/examplegame/", page.getDataString());
	}

	@Test
	public void photoShareEndsWithoutTheFacebookApp() throws Exception {
		start();
		File photo = new File(host.storage, "shot.png");
		try (OutputStream out = new FileOutputStream(photo)) {
			// A 4 by 4 PNG is written so that the share has a real image file.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		send(201, "DDL_URLPATH", photo.getPath());
		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(VelritoFacebookPhotoActivity.class.getName(), share.getComponent().getClassName());
		Robolectric.buildActivity(VelritoFacebookPhotoActivity.class, share).setup();
		// Without the native app installed, the share activity only shows a toast and logs a
		// failed share, and Unity hears nothing.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("native Facebook"));
		assertTrue(GameHost.logged("LLQ", "SDKFBShare success:false"));
		assertFalse(GameHost.unityGot("OnGetShareResultCallBack"));
	}

	@Test
	public void photoShareWithoutAPhotoOnlyLogs() throws Exception {
		start();
		// An empty path is rejected before any activity starts.
		send(201, "DDL_URLPATH", "");
		assertTrue(GameHost.logged("LLQ", "SDKFBShare: path of photo is not right."));
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void logLinesLandInTheLogFile() throws Exception {
		start();
		send(204, "CONTENT", "hello log", "TAG", "Lua");
		String log = new String(java.nio.file.Files.readAllBytes(new File(host.storage, "Log/ddlpt_log.txt").toPath()));
		// Code 204 writes the tag, then spaces, then the text, ending the line with CRLF.
		assertTrue(log.contains("Lua     hello log\r\n"));
	}

	@Test
	public void roleDataIsStoredUpToAMissingKey() throws Exception {
		start();
		login();
		SDKManager.invoke("setExtendData", ROLE);
		idle();
		assertEquals("Dancer", SDKManager.roleName);
		assertTrue(activity.getSharedPreferences("accountid", 0).contains("account"));
		assertTrue(GameHost.logged("VelritoPlatform", "saveServerInfo: nada_12 Star"));
		// The second role lacks zoneName, so roleId and zoneId are stored, but servername and
		// roleName keep the first role's values.
		SDKManager.invoke("setExtendData", "{\"roleId\":\"43\",\"zoneId\":\"13\",\"roleName\":\"Other\"}");
		idle();
		assertEquals("43", SDKManager.puid);
		assertEquals(13, SDKManager.serverid);
		assertEquals("Star", SDKManager.servername);
		assertEquals("Dancer", SDKManager.roleName);
	}

	@Test
	public void invokeFindsTheLookups() throws Exception {
		start();
		SDKManager.invoke("clipboardText", "copied");
		SDKManager.invoke("clipboardText", "");
		idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied", clipboard.getText().toString());
		for (String name : new String[] {"getNetworkType", "getCurrentAvailableMemorySize", "getMD5", "getPhoneInfo"}) {
			// getMD5 is the only lookup here that takes an argument.
			SDKManager.invoke(name.equals("getMD5") ? new Object[] {name, "abc"} : new Object[] {name});
			idle();
			assertTrue(name, GameHost.logged("Unity", "-->>SDKManager invoke: " + name + " ok"));
		}
		SDKManager.invoke("nope");
		// A known name called with the wrong argument count is reported as not found, just like an
		// unknown name.
		SDKManager.invoke("GetFeedBackInfo", "one argument too many");
		idle();
		assertTrue(GameHost.logged("Unity", "method \"nope\" not found"));
		assertTrue(GameHost.logged("Unity", "method \"GetFeedBackInfo\" not found"));
		Object manager = GameHost.get(SDKManager.class, "sdkManager");
		assertEquals("WIFI", call(manager, "getNetworkType"));
		// Expected as 2^20 blocks of ShadowStatFs.BLOCK_SIZE bytes each.
		assertEquals(String.valueOf((1L << 20) * ShadowStatFs.BLOCK_SIZE), call(manager, "getCurrentAvailableMemorySize"));
		// The MD5 of "abc" as lower-case hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", call(manager, "getMD5", "abc"));
	}

	private static Object call(Object target, String name, Object... args) throws Exception {
		// Takes the first public method with that name, whatever its parameters; invoke throws if
		// the args don't fit.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void hashKeyLogsTheDigestOfEachSignature() throws Exception {
		start();
		// Gives the installed package one signature, so getHashKey has a digest to log.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {1, 2, 3})};
		SDKManager.invoke("getHashKey", host.app.getPackageName());
		idle();
		assertTrue(GameHost.logged("LLQ", "cDeAcZjCKn0rCAc3HXY3eahP388="));
	}

	@Test
	public void hasNoThirdExit() throws Exception {
		start();
		// Without a third-party exit, the activity stays unfinished.
		assertFalse(SDKManager.hasThirdExit());
		idle();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void payOrderMessagesAreOnlyLogged() throws Exception {
		start();
		SDKManager.sendPayMessage(Message.obtain(null, 100));
		idle();
		// A pay-order message arriving with no pay interface set is only logged.
		assertTrue(GameHost.logged("Unity", "===m_PayHandler==payInterface==null"));
	}
}
