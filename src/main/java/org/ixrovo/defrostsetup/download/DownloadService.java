/*
 * Runs file downloads in the background and keeps one ongoing notification that sums their
 * progress. Callers use the static download method, which records a DownloadTask in a shared
 * static list and starts the service, and onStartCommand then starts every task still new. Tasks
 * report back through updateTaskStatus, which reaches the running service through the static
 * instance and rebuilds the notification. The service stops itself once no task is new, starting
 * or downloading.
 */
package org.ixrovo.defrostsetup.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.ixrovo.defrostsetup.Main;
import org.ixrovo.defrostsetup.R;
import org.ixrovo.defrostsetup.utils.StringUtils;

public class DownloadService extends Service {

	/**
	 * Used by callers, the service and task threads, and every access locks on the list itself.
	 */
	private static List<DownloadTask> tasks = new ArrayList<DownloadTask>();

	private NotificationManager notificationManager;

	private Notification notification = null;

	private long lastUpdate;
	private String lastMsg;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class DownloadBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}
	}

	private final DownloadBinder binder = new DownloadBinder();

	private static void startService(Context ctx) {
		Intent svc = new Intent(ctx, DownloadService.class);
		ctx.startService(svc);
	}

	/**
	 * Tasks are matched by target file, and download keeps at most one list entry per file.
	 */
	public static DownloadTask getDownloadTask(File file) {
		synchronized (tasks) {
			for (DownloadTask task : tasks) {
				if (task.getFile().equals(file)) {
					return task;
				}
			}
			return null;
		}
	}

	public static DownloadTask download(Context ctx, URL url, File file,
			String md5) {
		DownloadTask task = getDownloadTask(file);
		if (task != null) {
			// A queued or running task is returned unchanged; a finished, cancelled or failed one
			// is removed and replaced by a new task for the same file.
			switch (task.getStatus()) {
			case DownloadTask.STATUS_NEW:
			case DownloadTask.STATUS_STARTING:
			case DownloadTask.STATUS_DOWNLOADING:
				return task;

			case DownloadTask.STATUS_DONE:
			case DownloadTask.STATUS_CANCELLED:
			case DownloadTask.STATUS_ERROR:
				synchronized (tasks) {
					tasks.remove(task);
				}
				break;
			}
		}
		task = new DownloadTask(url, file, md5);
		synchronized (tasks) {
			tasks.add(task);
		}

		// When the service is already running, this just delivers another onStartCommand, which
		// starts the new task.
		startService(ctx);

		return task;
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Lets task threads reach this service through updateTaskStatus; onDestroy clears it.
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		synchronized (tasks) {
			for (DownloadTask task : tasks) {
				if (task.getStatus() == DownloadTask.STATUS_NEW) {
					task.start();
				}
			}
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		notificationManager.cancel(1);

		instance = null;
	}

	/**
	 * Called from task threads; synchronized so that notification, lastUpdate and lastMsg change
	 * under one lock.
	 */
	private synchronized void updateNotification() {
		String msg = "";

		boolean done = true;
		int downloaded = 0;
		int length = 0;
		int rate = 0;
		int count = 0;
		synchronized (tasks) {
			for (DownloadTask task : tasks) {
				if (task.getStatus() == DownloadTask.STATUS_DOWNLOADING
						|| task.getStatus() == DownloadTask.STATUS_STARTING) {
					done = false;

					downloaded += task.getDownloaded();
					rate += task.getDownloadRate();
					// Once any active task has an unknown length (-1), the total stays -1, because
					// the test also checks length itself.
					if (task.getLength() == -1 || length == -1) {
						length = -1;
					} else {
						length += task.getLength();
					}
					++count;

				} else if (task.getStatus() == DownloadTask.STATUS_NEW) {
					done = false;
				}
			}
		}
		// An unknown or zero total shows only the downloaded amount. For example, 512 KB of 2048
		// KB gives 25 and prints 25%, while 10 KB of 2048 KB gives about 0.49 and prints 0.5%.
		if (length < 1) {
			msg += StringUtils.formatByteSize(downloaded) + " of Unknow";
		} else {
			float perc = ((float) downloaded / (float) length) * 100f;
			if (perc < 1.0f) {
				msg += StringUtils.formatByteSize(downloaded) + " of "
						+ StringUtils.formatByteSize(length)
						+ String.format(" - %.1f%%", perc);
			} else {
				msg += StringUtils.formatByteSize(downloaded) + " of "
						+ StringUtils.formatByteSize(length)
						+ String.format(" - %.0f%%", perc);
			}

		}
		msg += " - " + StringUtils.formatByteSize(rate) + "/s";

		// With nothing pending, the service stops. The first active task creates the notification,
		// it is removed when only new tasks remain, and otherwise the existing one is refreshed.
		if (done) {
			notificationManager.cancel(1);
			notification = null;

			stopSelf();
		} else if (count > 0 && notification == null) {
			notification = new Notification(R.drawable.download,
					getText(R.string.downloading), System.currentTimeMillis());
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, Main.class), 0);

			notification.flags = Notification.FLAG_ONGOING_EVENT;
			// The notification shows a count only when more than one task is active.
			notification.number = count > 1 ? count : 0;
			notification.setLatestEventInfo(this,
					getText(R.string.downloading), msg, contentIntent);

			notificationManager.notify(1, notification);

			lastUpdate = System.currentTimeMillis();
			lastMsg = msg;
		} else if (count == 0 && notification != null) {
			notificationManager.cancel(1);
			notification = null;
		} else if (count > 0
				&& notification != null
				&& ((lastUpdate + 1000 <= System.currentTimeMillis() && !msg
						.equals(lastMsg))
				|| notification.number != (count > 1 ? count : 0))) {
			// refresh at most once per second, unless the task count changed
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, Main.class), 0);
			notification.number = count > 1 ? count : 0;
			notification.setLatestEventInfo(this,
					getText(R.string.downloading), msg, contentIntent);
			notificationManager.notify(1, notification);

			lastUpdate = System.currentTimeMillis();
			lastMsg = msg;
		}

	}

	private static DownloadService instance;

	/**
	 * Does nothing when no service instance exists, that is, before onCreate or after onDestroy.
	 */
	public static void updateTaskStatus(DownloadTask downloadTask) {
		if (instance != null) {
			instance.updateNotification();
		}
	}

}
