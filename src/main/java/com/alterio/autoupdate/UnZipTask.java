/*
 * Extracts a zip archive into a target folder on a background thread and reports the start,
 * progress and outcome. start posts a message with what 202 through SDKManager, then runs doing on
 * a new thread; doing calls upZipFile and turns any exception into a failure message and
 * errorCallBack(UNZIPFAIL). upZipFile sums the uncompressed sizes of file entries into the static
 * fileSize and checks that sum plus 50 MB against available space. It then walks the entries
 * again, rejects any path that resolves outside the folder, copies the bytes and raises the static
 * unzipSize so update can report a percentage. retry zeroes both counters before starting again.
 */
package com.alterio.autoupdate;

import android.os.Bundle;
import android.os.Message;

import com.alterio.common.inface.SDKManager;
import com.alterio.util.LogWriteFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * @Title: UnZipTask.java
 * @Description:解压文件任务
 */

public class UnZipTask extends Task
{
	private static String TAG = UnZipTask.class.getSimpleName();

	/**
	 * Read buffer of 102,400 bytes, reused for every entry.
	 */
	int BUFF_SIZE = 100 * 1024;

	private File zipFile;
	private String folderPath;
	/**
	 * Static, so these counters are shared by every instance; update divides unzipSize by
	 * fileSize.
	 */
	public static long fileSize;
	public static long unzipSize;

	private ZipFile zfile;
	private InputStream is;
	private OutputStream os;

	/**
	 * Checked before each entry during extraction; once false, upZipFile returns 0 and stops.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(true);

	public UnZipTask(int taskId, File zipFile, String folderPath)
	{
		super(taskId);
		taskType = 2;
		this.zipFile = zipFile;
		this.folderPath = folderPath;
	}

	@Override
	public void completedCallBack()
	{
		super.completedCallBack();
		Message msg = new Message();
		msg.what = 202;
		Bundle bundle = new Bundle();
		bundle.putString("event_name", "jywc");
		bundle.putString("event_value", "解压完成");
		msg.setData(bundle);
		SDKManager.sendMessage(msg);
	}

	@Override
	public void start()
	{
		System.out.println("UnZipTask 任务" + this.taskId + " 开始.....");
		super.start();

		Message msg = new Message();
		msg.what = 202;
		Bundle bundle = new Bundle();
		bundle.putString("event_name", "jyks");
		bundle.putString("event_value", "开始解压统计");
		msg.setData(bundle);
		SDKManager.sendMessage(msg);

		// Extraction runs on its own thread, so start returns to the caller right after posting
		// the start message.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				// 执行任务
				doing();
			}
		});
		t.start();
	}

	@Override
	public void doing()
	{
		try
		{
			upZipFile(zipFile, folderPath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 202;
			Bundle bundle = new Bundle();
			bundle.putString("event_name", "jysb");
			bundle.putString("event_value", "解压失败");
			msg.setData(bundle);
			SDKManager.sendMessage(msg);

			LogWriteFile.writeLogFile("upZipFile  Exception:" + e.getMessage(), TAG);
			// The failure text is looked up by resource name and read later through errorCallBack.
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_failed"));
			errorCallBack(AutoUpdateState.UNZIPFAIL);
		}
	}

	@Override
	public void retry()
	{
		super.retry();
		fileSize = 0;
		unzipSize = 0;
		start();
	}

	@Override
	public void update()
	{
		if (fileSize > 0)
		{
			// Percent is truncated to an int, e.g. 512 of 2048 bytes gives 25.
			setCurrentProcess((int)(unzipSize / (double) fileSize * 100));
			super.mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
		}
	}

	/**
	 * 解压一个文件 zipFile 为压缩文件 folderPath 为解压的目录
	 */

	public int upZipFile(File zipFile, String folderPath) throws ZipException, IOException
	{
		File desDir = new File(folderPath);
		if (!desDir.exists())
		{
			desDir.mkdirs();
		}
		zfile = new ZipFile(zipFile);
		LogWriteFile.writeLogFile("upZipFile folderPath:" + folderPath + "==zipFile:" + zipFile.getAbsolutePath(), TAG);
		Enumeration<? extends ZipEntry> zList = zfile.entries();
		byte[] buf = new byte[BUFF_SIZE];
		ZipEntry ze = null;
		long nTotal = 0;
		while (zList.hasMoreElements()) 
		{
			ze = zList.nextElement();
			if (!ze.isDirectory()) 
			{
				nTotal += ze.getSize();
			}
		}

		fileSize = nTotal;
		// 解压所需空间：文件总大小再预留 50MB
		long needMemorySize = fileSize + 50 * 1024 * 1024;
		long currentMemorySize = AutoUpdate.getCurrentAvailableMemorySize();
		LogWriteFile.writeLogFile("upZipFile needMemorySize:" + needMemorySize + "==currentMemorySize:" + currentMemorySize, TAG);
		if (needMemorySize > currentMemorySize)
		{
			// Integer division gives whole megabytes, so 80.9 MB is shown as 80.
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_sd_failed"), String.valueOf(needMemorySize / (1024 * 1024)));
			zfile.close();
			errorCallBack(AutoUpdateState.UNZIPFAIL);
			Message msg = new Message();
			msg.what = 202;
			Bundle bundle = new Bundle();
			bundle.putString("event_name", "jysbkjbz");
			bundle.putString("event_value", "解压失败空间不足");
			msg.setData(bundle);
			SDKManager.sendMessage(msg);
		}
		else
		{
			// The first pass used up the enumeration, so a fresh one is needed to extract.
			zList = zfile.entries();
			// When fileSize is 0 (an empty archive or only directories), nothing is written, but
			// the archive is still deleted and completion is still reported.
			if (0 < fileSize)
			{
				long nCount = 0;
				// One percent of the total; with 1,000,000 bytes, update runs about every 10,000
				// bytes, and below 100 bytes it runs on every read.
				long nPerCount = fileSize / 100;
				long nPerNoticeCount = 0;
				while (zList.hasMoreElements()) 
				{
					if(!isRunning.get())
					{
						return 0;
					}
					ze = zList.nextElement();
					if (ze.isDirectory()) 
					{
						String dirstr = folderPath + ze.getName();
						// The directory name is re-encoded as ISO-8859-1 bytes and then decoded as
						// GB2312 before the folder is created.
						String dirstr1 = new String(dirstr.getBytes("8859_1"), "GB2312");
						File f = new File(dirstr1);
						if (!isInsideDir(desDir, f))
						{
							throw new ZipException("Zip entry is outside the target folder: " + ze.getName());
						}
						if (!f.exists())
						{
							f.mkdir();
						}
						continue;
					}
					// This rejects names such as "../x" before any output stream is opened.
					if (!isInsideDir(desDir, new File(desDir, ze.getName())))
					{
						throw new ZipException("Zip entry is outside the target folder: " + ze.getName());
					}
					os = new BufferedOutputStream(new FileOutputStream(AutoUpdate.getRealFileName(folderPath, ze.getName())));
					is = new BufferedInputStream(zfile.getInputStream(ze));
					int readLen = 0;
					while ((readLen = is.read(buf, 0, BUFF_SIZE)) != -1) 
					{
						os.write(buf, 0, readLen);
						nCount += readLen;
						if (nCount - nPerNoticeCount >= nPerCount)
						{
							nPerNoticeCount = nCount;
							unzipSize = nCount;
							update();
						}
						else if (nCount >= fileSize)
						{
							nCount = fileSize;
							unzipSize = nCount;
							update();
						}
					}
					is.close();
					os.close();
				}
			}
			zfile.close();

			// The archive is deleted only after every entry has been extracted.
			if (zipFile != null && zipFile.exists())
			{
				zipFile.delete();
				// 更新当前res版本号
				int version = AutoUpdate.getResAllVersion();
				// -1 keeps the previous curresver, but the local version is still saved.
				if(version != -1)
				{
					AutoUpdate.config.curresver = version;
				}
				AutoUpdate.SaveLocalVer();
			}

			completedCallBack();
		}
		return 0;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; the trailing separator stops "/out" from
	 * matching "/outside".
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException
	{
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

}
