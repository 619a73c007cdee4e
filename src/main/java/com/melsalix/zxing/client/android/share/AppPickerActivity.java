package com.melsalix.zxing.client.android.share;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import java.util.List;

/**
 * The activity that lets you choose an installed Android app from a list.
 * It returns a result code to the caller, so that we know whether an app
 * was picked or the choice was cancelled.
 */
public final class AppPickerActivity extends ListActivity {
  /**
   * Holds the running package load so onPause can cancel it. It is null while the activity is
   * paused.
   */
  private AsyncTask<Object,Object,List<AppInfo>> backgroundTask;

  /**
   * A fresh load starts on every resume. The thread pool executor lets it run alongside other
   * AsyncTasks instead of queuing behind them.
   */
  @Override
  protected void onResume() {
    super.onResume();
    (backgroundTask = new LoadPackagesAsyncTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  protected void onPause() {
    // Cancels with interruption and clears the reference, so a second pause without a resume does
    // nothing.
    if (backgroundTask != null) {
      backgroundTask.cancel(true);
      backgroundTask = null;
    }
    super.onPause();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Adapter adapter = getListAdapter();
    // A position outside the adapter's range yields RESULT_CANCELED instead of an index error.
    if (position >= 0 && position < adapter.getCount()) {
      ((AppInfo) adapter.getItem(position)).getPackageName();
      Intent intent = new Intent();
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      setResult(Activity.RESULT_OK, intent);
    } else {
      setResult(Activity.RESULT_CANCELED);
    }
    finish();
  }

}
