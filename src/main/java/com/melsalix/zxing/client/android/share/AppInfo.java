package com.melsalix.zxing.client.android.share;

/**
 * One installed app of the picker list; the list shows its label.
 */
final class AppInfo implements Comparable<AppInfo> {
  private final String packageName;
  private final String label;

  AppInfo(String packageName, String label) {
    this.packageName = packageName;
    this.label = label;
  }

  /**
   * Only the package name is read back; the label is what the list shows and what sorts.
   */
  String getPackageName() {
    return packageName;
  }

  @Override
  public String toString() {
    // ArrayAdapter shows each item's toString(), so the list rows read as labels.
    return label;
  }

  @Override
  public int compareTo(AppInfo another) {
    // Case-insensitive order by label, so "alpha" sorts before "Beta"; used by Collections.sort in
    // LoadPackagesAsyncTask.
    return label.compareToIgnoreCase(another.label);
  }
}
