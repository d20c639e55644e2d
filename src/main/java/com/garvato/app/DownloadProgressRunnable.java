/*
 * Holds one pair of downloaded and total byte counts and, when run, passes them unchanged to the
 * activity's onDownloadProgress; the final fields fix that snapshot.
 */
package com.garvato.app;

public final class DownloadProgressRunnable implements Runnable {
  public final HybridActivity activity;
  public final long downloaded;
  public final long total;

  public DownloadProgressRunnable(HybridActivity activity, long downloaded, long total) {
    this.activity = activity;
    this.downloaded = downloaded;
    this.total = total;
  }

  @Override
  public final void run() {
    activity.onDownloadProgress(this.downloaded, this.total);
  }
}
