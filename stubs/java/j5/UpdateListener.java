// Stand-in for the hot-update client's listener: the steps of one a5.HotUpdater update check.
// Exactly one of onSuccess, onEnd, onCancel, onError ends a check.
package j5;

public interface UpdateListener {
  void onConfigSuccess(UpdateTask task, String version);

  void onDownloadStart(UpdateTask task);

  void onVerifying(UpdateTask task);

  void onDownloadComplete(UpdateTask task);

  void onSuccess(UpdateTask task, String path);

  void onEnd(UpdateTask task);

  void onCancel(UpdateTask task);

  void onError(UpdateTask task, Throwable throwable);

  void onRetry(UpdateTask task, int retryCount);
}
