/*
 * Stands in for the device and network around the app in Robolectric tests. The constructors reset
 * the app's static state, fake mounted storage, free space, memory and a Wi-Fi connection, and
 * start a loopback HTTP server that answers from the files map, with failOnce and stall shaping
 * single responses. Tests then seed the server and the resource folder (versionFile, write, zip),
 * launch MainActivity with start(), drive the main looper with until() or untilExit(), and inspect
 * dialogs, Unity log lines and files. stop() must run after each test: it frees stalled responses,
 * stops the server and destroys the activity.
 */
package com.alterio;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alterio.activity.MainActivity;
import com.alterio.autoupdate.AppStateSaved;
import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.ResourceLoader;
import com.alterio.common.config.AppConfig;
import com.alterio.common.inface.SDKManager;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host's part for the app under Robolectric: a phone with mounted storage, free space, memory
 * and a network, and an update server on this machine serving the files put in {@link #files}.
 */
public class GameHost {

	/**
	 * Keyed by request path without the leading slash, e.g. "res/2.zip". It is a concurrent map
	 * because the server's handler thread reads it while tests add entries.
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Paths whose next request fails with HTTP 500. */
	public final Set<String> failOnce = new CopyOnWriteArraySet<>();
	/** Paths served only half, the rest held back until stop(). */
	public final Set<String> stall = new CopyOnWriteArraySet<>();
	/**
	 * Counted down once, in stop(); until then every stalled response blocks after its first half.
	 */
	private final CountDownLatch released = new CountDownLatch(1);
	public final Application app = RuntimeEnvironment.getApplication();
	public final File storage = app.getExternalFilesDir(null);
	/**
	 * The folder that write(), read() and the Config/ files all resolve against.
	 */
	public final File res = new File(storage, "ddlres");
	private final HttpServer server;
	public ActivityController<MainActivity> controller;

	/** An install that chose its storage and ran before. */
	public GameHost() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads the bound port back; the reset
		// and environment setup run before the two writes below.
		this(0);
		app.getSharedPreferences("ddl_preferences", 0).edit().putString("resPath", storage.getPath()).commit();
		write("Config/first_start.txt", "true");
	}

	/** A new install, with the update server on the port given (0: any). */
	public GameHost(int port) throws IOException {
		// Runs first so that state left by an earlier test in the same JVM is not seen by this
		// host's activity.
		resetStatics();
		ShadowLog.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Total, free and available block counts of 1 << 20 each; tests lower them to (100, 10,
		// 10) to reach the free-space message.
		ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the type name directly so that getTypeName() on the active network reports "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 1L << 30;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// Bound to loopback only; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring(1);
			byte[] body = files.get(path);
			// Order matters here. An unknown path gets 404 and leaves failOnce untouched, while a
			// known path in failOnce is removed and gets 500. With "res/2.zip" in failOnce, the
			// first request fails and the retry gets 200.
			int code = body == null ? 404 : failOnce.remove(path) ? 500 : 200;
			// A length of -1 sends no body. On 200 the full length is declared even for a stalled
			// path, so the client keeps waiting for the missing half.
			exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (code == 200) {
					// For a stalled 65536-byte file this sends 32768 bytes, which matches the
					// back-key test's expected progress of 50% 32.0KB/64.0KB.
					out.write(body, 0, stall.contains(path) ? body.length / 2 : body.length);
					out.flush();
					if (stall.contains(path)) {
						// Blocks the handler until stop() runs or 30 seconds pass; the stream then
						// closes with the body short of its declared length.
						released.await(30, TimeUnit.SECONDS);
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
	}

	public String url(String path) {
		// Uses the bound port, so links stay right when the constructor was given 0.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	/**
	 * Serves version.xml with the keys of a version file that needs no update, changed by the
	 * key/value pairs given, and points the app at it through Config/urlxml.txt.
	 */
	public void versionFile(String... pairs) throws IOException {
		// Insertion order keeps the defaults' order. A later put for the same key replaces its
		// value in place, and new keys go at the end.
		Map<String, String> keys = new LinkedHashMap<>();
		// These values describe a version that needs no update. The notice holds a backslash
		// followed by n, which the notice test expects to be shown as a line break.
		String[] defaults = {"resver", "0", "allresver", "0", "apkver", "1", "isopen", "1", "stropen", "closed",
				"ismaintain", "0", "strmaintain", "maintenance", "section", "1", "sectionip1", "localhost",
				"dirbase", "/ddlres/", "iver", "100", "resurl", url("res/"), "notice", "news\\nline two"};
		// Defaults come first, then the caller's pairs, so versionFile("resver", "2") yields
		// <resver>2</resver>. An odd count of pairs throws ArrayIndexOutOfBoundsException.
		for (String[] kv : new String[][] {defaults, pairs}) {
			for (int i = 0; i < kv.length; i += 2) {
				keys.put(kv[i], kv[i + 1]);
			}
		}
		StringBuilder xml = new StringBuilder("<version>");
		// Only & is escaped, and keys become element names exactly as given.
		keys.forEach((k, v) -> xml.append('<').append(k).append('>').append(v.replace("&", "&amp;"))
				.append("</").append(k).append('>'));
		files.put("version.xml", xml.append("</version>").toString().getBytes(StandardCharsets.UTF_8));
		// Written into the resource folder, so the app reads the server's address from there.
		write("Config/urlxml.txt", url("version.xml"));
	}

	/** Writes a file under the resource folder. */
	public void write(String name, String text) throws IOException {
		File file = new File(res, name);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	public String read(String name) throws IOException {
		return new String(java.nio.file.Files.readAllBytes(new File(res, name).toPath()), StandardCharsets.UTF_8);
	}

	/** A zip of name/text pairs, with the folder entries first. */
	public static byte[] zip(String... pairs) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Every zip starts with this folder entry, so even zip() with no pairs is never empty.
			zip.putNextEntry(new ZipEntry("Config/"));
			for (int i = 0; i < pairs.length; i += 2) {
				zip.putNextEntry(new ZipEntry(pairs[i]));
				zip.write(pairs[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	public MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** Runs the main looper, letting time pass, until the condition holds. */
	public void until(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 400 rounds of 100 ms looper time, about 40 s of app time. The 10 ms real
		// sleep lets the server and download threads make progress between rounds.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) {
			// The message carries the visible dialog text and the log count, to show where the app
			// stopped.
			throw new AssertionError("timed out; dialog: " + dialogText() + "; log: " + ShadowLog.getLogs().size());
		}
	}

	public boolean gameStarted() {
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		// The game counts as started only when the content view's first child is a UnityPlayer.
		return content.getChildCount() > 0 && content.getChildAt(0) instanceof UnityPlayer;
	}

	/** Whether Unity got gameObject.method(message). */
	public static boolean unityGot(String call) {
		return logged("Unity", call);
	}

	public static boolean logged(String tag, String text) {
		// Uses a substring match, so "OnPackageDownloaded" also matches
		// "MainLogic.OnPackageDownloaded()".
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}

	/** The message of the newest update dialog on screen, or null. */
	public String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The view id is looked up by name at runtime. A hidden dialog, or one without tv_message,
		// yields null.
		TextView message = dialog == null || !dialog.isShowing() ? null
				: dialog.findViewById(app.getResources().getIdentifier("tv_message", "id", app.getPackageName()));
		return message == null ? null : message.getText().toString();
	}

	/** Clicks a button of the newest dialog: btn_yes or btn_no. */
	public void click(String button) {
		// Throws NullPointerException when no dialog was shown or the dialog lacks that button.
		ShadowDialog.getLatestDialog().findViewById(app.getResources().getIdentifier(button, "id", app.getPackageName()))
				.performClick();
	}

	/** Runs the action, then the app, until it calls System.exit, which is stopped here. */
	public void untilExit(Runnable action) throws InterruptedException {
		SecurityManager previous = System.getSecurityManager();
		// Allows every other permission check and turns only exit into a SecurityException.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
			// The condition is never true, so without an exit this ends in until()'s
			// AssertionError and fails the test.
			until(() -> false);
		} catch (SecurityException e) {
			// An exit raised from the action, or from a looper task run by until(), lands here and
			// counts as success.
			return;
		} finally {
			// Restored on every path so that later tests run without this manager.
			System.setSecurityManager(previous);
		}
	}

	public void stop() {
		released.countDown();
		server.stop(0);
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		Log.i("GameHost", "stopped");
	}

	/** Robolectric keeps the app's classes between tests: their state starts anew here. */
	private static void resetStatics() {
		set(AutoUpdate.class, "resPath", null);
		set(AutoUpdate.class, "dialog", null);
		set(AutoUpdate.class, "needInstallApk", false);
		set(AutoUpdate.class, "extpackageDownloading", false);
		set(AppStateSaved.class, "instance", null);
		((Map<?, ?>) get(AppStateSaved.class, "kvs")).clear();
		set(ResourceLoader.class, "instance", null);
		set(SDKManager.class, "sdkManager", null);
		// Replaces the configuration with an empty one, dropping properties loaded by an earlier
		// test.
		AppConfig.getInstance().setProperties(new Properties());
	}

	static void set(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test at once instead of leaving stale state
			// behind.
			throw new IllegalStateException(e);
		}
	}

	static Object get(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
