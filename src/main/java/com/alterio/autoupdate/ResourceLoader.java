/*
 * Runs a list of update tasks strictly one at a time through a main-looper handler, shows the
 * running task's progress on AutoUpdate's loading page, and reports either the end of the list or
 * a stop to the caller's handler. init stores the tasks. Unless start or setNeedConfirm(false)
 * comes before its posted runnable runs, init asks every download for its size on a background
 * thread, and the player confirms the total once all answers are in. Tasks report back through
 * mHandler: FINISH_TASK moves current on, and failures open a retry dialog.
 */
package com.alterio.autoupdate;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.alterio.util.Strings;

import java.util.Vector;

/**
 * Runs an update's tasks one after another in the order given, shows their progress on
 * AutoUpdate's loading page, and tells the handler that init got when all are done
 * (DOWN_RESALL) or stopped (ALLTASK_STOPED).
 */
public class ResourceLoader {

	private static ResourceLoader instance;

	/** Bytes that the running download fetched since its previous update. */
	public static long speedType;
	/** Downloads whose size is still being asked for. */
	public static int downTaskCount;

	private Vector<Task> tasks = new Vector<Task>();
	private Handler callBack;
	/**
	 * Index into tasks of the running task; once all tasks finish it equals tasks.size(), and
	 * currentTask then returns null.
	 */
	private int current;
	private boolean needConfirm = true;
	private boolean started;
	/**
	 * Once set, runNext starts no further task, so ALLTASK_STOPED is the last report.
	 */
	private volatile boolean stopping;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages that carry a Task act on it; the others fall back to the running task,
			// which is null after the list ends.
			Task task = msg.obj instanceof Task ? (Task) msg.obj : currentTask();
			switch (msg.what) {
			case AutoUpdateState.PROPORTIONSIZE:
			case AutoUpdateState.DOWN_TEXT_UPDATE_PROCESS:
				showProcess(task);
				break;
			case AutoUpdateState.DOWN_CONFIRM_PROCESS:
				// Each size answer counts down, and only the last one opens the confirm dialog,
				// provided confirmation is still wanted and nothing has started. With two
				// downloads, the first answer leaves 1 and the second reaches 0.
				downTaskCount--;
				if (downTaskCount == 0 && needConfirm && !started) {
					confirmDownload();
				}
				break;
			case AutoUpdateState.FINISH_TASK:
				// A finish message from any task other than the running one is ignored, so a late
				// or repeated FINISH_TASK cannot skip a task.
				if (task == currentTask()) {
					current++;
					runNext();
				}
				break;
			case AutoUpdateState.NETWORK_FAIL:
			case AutoUpdateState.DOWNLOAD_FAIL:
			case AutoUpdateState.UNZIPFAIL:
				final Task failed = task;
				showDialog(failed.errorText, new Runnable() {
					@Override
					public void run() {
						failed.retry();
					}
				});
				break;
			default:
				break;
			}
		}
	};

	/** Updates the running download's progress about once a second. */
	private final Runnable updater = new Runnable() {
		@Override
		public void run() {
			Task task = currentTask();
			// Reschedules itself only while the running task is a loading download, so the chain
			// ends by itself once that task finishes or stops.
			if (task instanceof DownloadTask && task.getState() == AutoUpdateState.STATE_LOADING) {
				task.update();
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public static synchronized ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	/**
	 * Takes the tasks to run. Unless start() or setNeedConfirm(false) follows at once, the size of
	 * the downloads is asked for and the player confirms it before they start.
	 */
	public void init(final Vector<Task> tasks, Handler callBack) {
		this.tasks = tasks;
		this.callBack = callBack;
		current = 0;
		needConfirm = true;
		started = false;
		stopping = false;
		for (Task task : tasks) {
			task.mHandler = mHandler;
		}
		// Posted rather than run now, so that start or setNeedConfirm(false) called on the same
		// thread right after init prevents the size requests.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (needConfirm && !started) {
					computeTotalSizes(tasks);
				}
			}
		});
	}

	private void computeTotalSizes(final Vector<Task> tasks) {
		// The count is set in full before the thread starts, so an early answer cannot bring it to
		// 0 while other answers are still outstanding.
		downTaskCount = 0;
		for (Task task : tasks) {
			if (task instanceof DownloadTask) {
				downTaskCount++;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Task task : tasks) {
					if (task instanceof DownloadTask) {
						((DownloadTask) task).computeTotalSize();
					}
				}
			}
		}).start();
	}

	public void setNeedConfirm(boolean needConfirm) {
		this.needConfirm = needConfirm;
	}

	public void start() {
		started = true;
		runNext();
	}

	/**
	 * Ends the running task; ALLTASK_STOPED follows once it has stopped.
	 */
	public void stop() {
		stopping = true;
		Task task = currentTask();
		// Only a loading task reports its stop through stopedCallBack; in every other case the
		// stop is reported here at once.
		if (task != null && task.getState() == AutoUpdateState.STATE_LOADING) {
			task.stop();
		} else {
			callBack.sendEmptyMessage(AutoUpdateState.ALLTASK_STOPED);
		}
	}

	public void stopedCallBack(Task task) {
		if (stopping) {
			callBack.sendEmptyMessage(AutoUpdateState.ALLTASK_STOPED);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private Task currentTask() {
		return current < tasks.size() ? tasks.get(current) : null;
	}

	private void runNext() {
		if (stopping) {
			return;
		}
		Task task = currentTask();
		if (task == null) {
			callBack.sendEmptyMessage(AutoUpdateState.DOWN_RESALL);
			return;
		}
		task.start();
		if (task instanceof DownloadTask) {
			// Removing the updater first keeps a single updater chain even when downloads follow
			// one another.
			mHandler.removeCallbacks(updater);
			mHandler.postDelayed(updater, 1000);
		}
	}

	private void showProcess(Task task) {
		WelcomeLoadingView dialog = AutoUpdate.dialog;
		if (dialog == null || task == null) {
			return;
		}
		String text = task.tipText + " " + task.getCurrentProcess() + "%";
		if (task instanceof DownloadTask) {
			text += "  " + task.getDownAndAllBytes() + "  " + Strings.getUnitFileSize(speedType) + "/s";
		}
		dialog.setProcess(task.getCurrentProcess());
		dialog.setPressText(text);
	}

	private void confirmDownload() {
		long size = 0;
		for (Task task : tasks) {
			if (task instanceof DownloadTask) {
				DownloadTask download = (DownloadTask) task;
				// Only the bytes still to fetch are counted: a 10 MB download with 4 MB left from
				// an earlier run adds 6 MB.
				size += download.getTotalBytes() - download.getFileBytes();
			}
		}
		Activity activity = AutoUpdate.activity;
		showDialog(activity.getString(ResourceUtil.getStringId(activity, "ddl_download_confirm"),
				Strings.getUnitFileSize(size)), new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
	}

	/**
	 * A message whose confirm button runs onConfirm and whose cancel button quits the game.
	 */
	private static void showDialog(String message, final Runnable onConfirm) {
		Activity activity = AutoUpdate.activity;
		final AlertDialog ab = new AlertDialog(activity);
		ab.initDialog();
		ab.setTitle(activity.getString(ResourceUtil.getStringId(activity, "ddl_prompt")));
		ab.setMessage(message);
		ab.getButtonYes().setText(activity.getString(ResourceUtil.getStringId(activity, "ddl_confirm")));
		ab.getButtonYes().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ab.colseDialog();
				onConfirm.run();
			}
		});
		ab.getButtonNo().setText(activity.getString(ResourceUtil.getStringId(activity, "ddl_cancel")));
		ab.getButtonNo().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ab.colseDialog();
				System.exit(0);
			}
		});
		ab.myDialogShow();
	}
}
