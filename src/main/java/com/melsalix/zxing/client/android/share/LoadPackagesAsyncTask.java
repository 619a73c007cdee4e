/*
 * Builds the picker's list of apps off the main thread. doInBackground walks the installed
 * applications through the activity's PackageManager. It skips the android package, the
 * com.android. packages and any app without a launch intent, wraps each remaining app and its
 * label in an AppInfo, and sorts them by label ignoring case. onPostExecute then runs on the main
 * thread and sets the sorted list as the ListActivity's adapter.
 */
package com.melsalix.zxing.client.android.share;

import android.app.ListActivity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the apps a user can start (system components left out), sorted by label, and hands them
 * to the picker's list.
 */
final class LoadPackagesAsyncTask extends AsyncTask<Object,Object,List<AppInfo>> {

  private final ListActivity activity;

  LoadPackagesAsyncTask(ListActivity activity) {
    this.activity = activity;
  }

  @Override
  protected List<AppInfo> doInBackground(Object... objects) {
    List<AppInfo> labelsPackages = new ArrayList<AppInfo>();
    PackageManager packageManager = activity.getPackageManager();
    for (ApplicationInfo appInfo : packageManager.getInstalledApplications(0)) {
      // On cancel the loop stops early; AsyncTask then calls onCancelled instead of onPostExecute,
      // so the partial list never reaches the adapter.
      if (isCancelled()) {
        break;
      }
      String packageName = appInfo.packageName;
      // An app with no launch intent cannot be started from the launcher, so it is left out like
      // the platform packages.
      if (packageName.equals("android") || packageName.startsWith("com.android.")
          || packageManager.getLaunchIntentForPackage(packageName) == null) {
        continue;
      }
      CharSequence label = appInfo.loadLabel(packageManager);
      // A null label falls back to the package name, so every row has text and compareTo never
      // meets a null label.
      labelsPackages.add(new AppInfo(packageName, label == null ? packageName : label.toString()));
    }
    Collections.sort(labelsPackages);
    return labelsPackages;
  }

  @Override
  protected void onPostExecute(List<AppInfo> results) {
    activity.setListAdapter(new ArrayAdapter<AppInfo>(activity, android.R.layout.simple_list_item_1, results));
  }
}
