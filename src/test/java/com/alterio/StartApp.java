package com.alterio;

import com.alterio.activity.MainActivity;
import com.alterio.lovedance.commonlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

/**
 * The start (mvn -q test -Pstart): Robolectric as the Android host launches MainActivity with the
 * update server of stubs/update-server served at the address of ddl_version_url, runs the main
 * looper until the app settles, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		GameHost host = new GameHost(URI.create(RuntimeEnvironment.getApplication().getString(R.string.ddl_version_url)).getPort());
		for (File file : new File("stubs/update-server").listFiles()) {
			host.files.put(file.getName(), Files.readAllBytes(file.toPath()));
		}
		MainActivity activity = host.start();
		host.until(() -> host.gameStarted() || activity.isFinishing()
				|| ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.matches("\\w+\\.\\w+\\(.*\\)"))
				.forEach(l -> System.out.println("to Unity: " + l.msg));
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (host.dialogText() != null) {
			System.out.println("dialog: " + host.dialogText());
		}
		System.out.println(host.gameStarted() ? "game started" : "game not started");
		host.stop();
	}
}
