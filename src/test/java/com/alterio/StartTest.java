/*
 * Drives MainActivity from launch to one outcome per test. The outcome is the game start with its
 * Unity call, a finished activity with a toast, or the dialog matching a field of the served
 * version file.
 */
package com.alterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alterio.activity.MainActivity;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the channel to Unity, the platform's checks, then the update check's verdict.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private GameHost host;

	@Before
	public void setUp() throws Exception {
		host = new GameHost();
	}

	@After
	public void tearDown() {
		// The platform's version-check code is a static value shared with later tests, so it is
		// set back to 200 before stop().
		VelritoBasePlatform.versionCheckCode = 200;
		host.stop();
	}

	@Test
	public void startsTheGameWhenNothingIsToUpdate() throws Exception {
		host.versionFile();
		host.start();
		host.until(host::gameStarted);
		// Only the first Unity log line starting with GameMain is compared.
		assertEquals("GameMain.StartGame(NORTHAMERICA)", ShadowLog.getLogsForTag("Unity").stream()
				.filter(l -> l.msg.startsWith("GameMain")).findFirst().get().msg);
	}

	@Test
	public void failedVersionCheckClosesTheGame() throws Exception {
		// Both 300 and 400 close the activity at once, before any version file is served or the
		// looper runs.
		for (int code : new int[] {300, 400}) {
			VelritoBasePlatform.versionCheckCode = code;
			MainActivity activity = host.start();
			assertTrue(activity.isFinishing());
			assertEquals("版本更新异常", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void closedServerShowsItsMessage() throws Exception {
		host.versionFile("isopen", "0");
		host.start();
		host.until(() -> "closed".equals(host.dialogText()));
		assertFalse(host.gameStarted());
	}

	@Test
	public void wrongConfigurationStopsAtItsMessage() throws Exception {
		host.versionFile("resurl", "");
		host.start();
		host.until(() -> "The update configuration is wrong.".equals(host.dialogText()));
		assertFalse(host.gameStarted());
	}

	@Test
	public void maintenanceShowsItsMessage() throws Exception {
		host.versionFile("ismaintain", "1");
		host.start();
		host.until(() -> "maintenance".equals(host.dialogText()));
	}

	@Test
	public void brokenVersionFileShowsConnectionFailed() throws Exception {
		host.versionFile();
		// Overwrites the valid file with an unclosed element, after versionFile() has already set
		// urlxml.txt.
		host.files.put("version.xml", "<version><resver>1</resver>".getBytes());
		host.start();
		host.until(() -> "Could not connect to the server.".equals(host.dialogText()));
	}

	@Test
	public void unreachableServerShowsConnectionFailed() throws Exception {
		host.versionFile();
		// Points the app at port 1 instead of the host's server.
		host.write("Config/urlxml.txt", "http://127.0.0.1:1/version.xml");
		host.start();
		host.until(() -> "Could not connect to the server.".equals(host.dialogText()));
	}
}
