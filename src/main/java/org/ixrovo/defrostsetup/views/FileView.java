/*
 * A row that shows one file's name, URL and download state. Each refresh looks up the file's
 * DownloadTask in DownloadService and sets the icon, progress bar and status text from the task's
 * status, or from whether the file exists when there is no task. The view registers with
 * EventManager when it is built. When a status-update event arrives for the same file while the
 * view is shown, the refresh is posted to the UI thread, and the view also refreshes whenever its
 * window becomes visible.
 */
package org.ixrovo.defrostsetup.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.ixrovo.defrostsetup.R;
import org.ixrovo.defrostsetup.download.DownloadService;
import org.ixrovo.defrostsetup.download.DownloadTask;
import org.ixrovo.defrostsetup.info.FileDef;
import org.ixrovo.defrostsetup.utils.EventListener;
import org.ixrovo.defrostsetup.utils.EventManager;
import org.ixrovo.defrostsetup.utils.StringUtils;
import org.ixrovo.defrostsetup.utils.UIUtils;

public class FileView extends LinearLayout implements EventListener {

  /**
   * Supplies the name, the URL and the file whose state is shown; it is set once.
   */
  private final FileDef def;

  private TextView vName;

  private TextView vUrl;

  private ImageView vIcon;

  private ProgressBar vProgress;

  private TextView vStatus;

  private UIUtils uiUtils;

  public FileView(Context context, FileDef def) {
    super(context);

    this.def = def;

    uiUtils = new UIUtils();

    // Registration happens before the views exist, but onEvent acts only when isShown() is true,
    // and an unattached view is never shown.
    EventManager.addListener(this);

    LayoutInflater.from(context).inflate(R.layout.file_view, this);

    vName = (TextView) findViewById(R.id.name);
    vUrl = (TextView) findViewById(R.id.url);
    vStatus = (TextView) findViewById(R.id.status);
    vProgress = (ProgressBar) findViewById(R.id.progress);
    vIcon = (ImageView) findViewById(R.id.icon);

    vName.setText(def.getName());
    vUrl.setText(def.url);

    // Sets the initial state so the row is correct before any event arrives.
    updateStatus();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // onEvent skips refreshes while the view is hidden, so this catches up on whatever changed
    // meanwhile.
    if (visibility == VISIBLE) {
      updateStatus();
    }
  }

  /**
   * A task for the file takes precedence; only with no task does the file's presence on disk
   * decide between the ok and error icons.
   */
  private void updateStatus() {
    File file = def.getFile();

    DownloadTask task = DownloadService.getDownloadTask(file);
    if (task == null) {
      vProgress.setVisibility(View.GONE);
      if (file.exists()) {
        vStatus.setVisibility(View.GONE);
        vIcon.setImageResource(R.drawable.ic_file_ok);
      } else {
        vStatus.setText(R.string.notPresent);
        vStatus.setVisibility(View.VISIBLE);
        vIcon.setImageResource(R.drawable.ic_file_err);
      }
    } else {
      // New, starting and downloading count as in progress; any other status leaves the views as they were.
      switch (task.getStatus()) {
        case DownloadTask.STATUS_NEW:
        case DownloadTask.STATUS_STARTING:
        case DownloadTask.STATUS_DOWNLOADING:
          // download in progress
          vIcon.setImageResource(R.drawable.ic_file_download);
          vProgress.setVisibility(View.VISIBLE);
          // A length of -1 or less gives an indeterminate bar. For example, 512 of 2048 bytes
          // gives a perc of 25.0 and the text "... 25.0% - <rate>/s".
          if (task.getLength() > -1) {
            vProgress.setIndeterminate(false);
            vProgress.setMax(task.getLength());
            vProgress.setProgress(task.getDownloaded());
            float perc = (float) task.getDownloaded() / task.getLength() * 100;
            vStatus.setText(String.format(getContext().getText(R.string.downloading) + "... %.1f%% - %s/s", perc, StringUtils.formatByteSize(task.getDownloadRate())));
            vStatus.setVisibility(View.VISIBLE);
          } else {
            vProgress.setIndeterminate(true);
            vStatus.setText(getContext().getText(R.string.downloading) + "... - " + StringUtils.formatByteSize(task.getDownloadRate()) + "/s");
            vStatus.setVisibility(View.VISIBLE);
          }
          break;
        // This matches the no-task case where the file exists.
        case DownloadTask.STATUS_DONE:
          vStatus.setVisibility(View.GONE);
          vIcon.setImageResource(R.drawable.ic_file_ok);
          vProgress.setVisibility(View.GONE);
          break;
        case DownloadTask.STATUS_CANCELLED:
          vStatus.setText(R.string.notPresentCancelled);
          vStatus.setVisibility(View.VISIBLE);
          vIcon.setImageResource(R.drawable.ic_file_err);
          vProgress.setVisibility(View.GONE);
          break;
        case DownloadTask.STATUS_ERROR:
          vStatus.setText(R.string.notPresentErrorDown);
          vStatus.setVisibility(View.VISIBLE);
          vIcon.setImageResource(R.drawable.ic_file_err);
          vProgress.setVisibility(View.GONE);
          break;
      }
    }
  }

  @Override
  public void onEvent(String event, Object[] args) {
    if (event.equals(DownloadTask.EVENT_UPDATE_STATUS)) {
      // The first argument is taken to be the task whose status changed.
      DownloadTask task = (DownloadTask) args[0];
      // The file comparison means each row reacts only to its own download.
      if (task.getFile().equals(def.getFile()) && isShown()) {
        // The refresh touches views, so it is posted to the UI thread instead of running on the
        // caller's thread.
        uiUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            updateStatus();
          }
        });
      }
    }
  }

}
