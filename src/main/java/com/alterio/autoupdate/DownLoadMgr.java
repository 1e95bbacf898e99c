package com.alterio.autoupdate;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one address to a file on its own thread. The bytes go to savePath + "_" first, so an
 * interrupted download is resumed with a Range request, and the file takes its name once whole.
 */
public class DownLoadMgr {

	private static final String TAG = DownLoadMgr.class.getSimpleName();

	private XMLConfig config;
	private DownloadTask task;
	private String url;
	private String savePath;
	private volatile boolean running;

	/**
	 * Progress and the result go to the task, which reports them to its handler.
	 */
	public DownLoadMgr(Handler handler, XMLConfig config, DownloadTask task, String url, String savePath) {
		this.config = config;
		this.task = task;
		this.url = url;
		this.savePath = savePath;
	}

	public void toStart() {
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					download();
				} catch (IOException e) {
					Log.e(TAG, "download " + url + ": " + e);
					if (!running) {
						return;
					}
					task.errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(
							AutoUpdate.activity, "ddl_down_error"));
					task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
				}
			}
		}).start();
	}

	public void toStop() {
		running = false;
	}

	private void download() throws IOException {
		File partFile = new File(savePath + "_");
		partFile.getParentFile().mkdirs();
		long fileBytes = partFile.length();
		HttpURLConnection conn = open(url);
		if (fileBytes > 0) {
			conn.setRequestProperty("Range", "bytes=" + fileBytes + "-");
		}
		int code = conn.getResponseCode();
		if (code == HttpURLConnection.HTTP_OK) {
			fileBytes = 0;
		} else if (code != HttpURLConnection.HTTP_PARTIAL) {
			throw new IOException("HTTP " + code);
		}
		task.setFileBytes(fileBytes);
		task.setTotalBytes(fileBytes + conn.getContentLength());
		task.setDownBytes(0);

		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(partFile, fileBytes > 0);
		try {
			byte[] buffer = new byte[8192];
			long downBytes = 0;
			int len;
			while (running && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				downBytes += len;
				task.setDownBytes(downBytes);
			}
		} finally {
			out.close();
			in.close();
		}
		if (!running) {
			return;
		}
		File saveFile = new File(savePath);
		saveFile.delete();
		if (!partFile.renameTo(saveFile)) {
			throw new IOException("cannot rename " + partFile);
		}
		if (url.equals(config.apkurl)) {
			config.ApkTempFile = savePath;
			AutoUpdate.needInstallApk = true;
		}
		task.completedCallBack();
	}

	/**
	 * Asks for the size of url and of what an earlier run left of it, then reports the task to
	 * handler as DOWN_CONFIRM_PROCESS.
	 */
	public static void computeTotalSize(String url, Handler handler, DownloadTask task) {
		try {
			HttpURLConnection conn = open(url);
			task.setTotalBytes(conn.getContentLength());
			task.setFileBytes(new File(AutoUpdate.getSavePath(url) + "_").length());
			conn.disconnect();
		} catch (IOException e) {
			Log.e(TAG, "size of " + url + ": " + e);
		}
		handler.obtainMessage(AutoUpdateState.DOWN_CONFIRM_PROCESS, task).sendToTarget();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);
		conn.setReadTimeout(AutoUpdate.OVARTIME_READ);
		return conn;
	}
}
