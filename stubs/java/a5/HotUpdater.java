// Stand-in for the hot-update client. checkUpdate(url, listener) works on a worker thread: it
// fetches the update description at url, a JSON object of its own format
//   {"version": "1.2.0", "url": "<bundle file URL, absolute or relative to the description>",
//    "md5": "<hex MD5 of the bundle file>"}
// reports onConfigSuccess, ends with onEnd when that version is not newer than the kept bundle,
// else downloads the file (onDownloadStart, onDownloadComplete), checks its MD5 (onVerifying; a
// mismatch is an error) and keeps it as <filesDir>/hotupdate/<module>/index.android.bundle with
// its version in bundle.properties beside it, then onSuccess(path). A failed attempt is retried
// up to the configured count (onRetry), then onError. release() cancels running checks (one
// onCancel each, given on the releasing thread; nothing after). currentInfo() reads the kept
// bundle, also after a restart. The URL comes from d5.UrlBuilder, whose base the system property
// "growth.hotupdate.base" replaces (e.g. http://127.0.0.1:8080/).
package a5;

import android.content.Context;
import android.util.Log;
import com.ralrano.rn.growth.utils.VersionUtil;
import d5.ConfigBuilder;
import h5.BundleInfo;
import j5.UpdateListener;
import j5.UpdateTask;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

public final class HotUpdater {
  private static final String TAG = "HotUpdater";
  private static final String BUNDLE_NAME = "index.android.bundle";
  private static final String INFO_NAME = "bundle.properties";
  private static final long RETRY_DELAY_MS = 50;

  private Context context;
  private ConfigBuilder.Config config;
  private volatile boolean released;
  private final Set<Check> running = new HashSet<>();

  public void init(Context context, ConfigBuilder.Config config) {
    Context app = context.getApplicationContext();
    this.context = app != null ? app : context;
    this.config = config;
  }

  public BundleInfo currentInfo() {
    if (context == null) {
      return null;
    }
    Properties info = new Properties();
    try (InputStream in = new FileInputStream(new File(dir(), INFO_NAME))) {
      info.load(in);
    } catch (IOException e) {
      return null;
    }
    String path = info.getProperty("path");
    return path == null ? null : new BundleInfo(path, info.getProperty("version"));
  }

  public void checkUpdate(String url, UpdateListener listener) {
    Check check = new Check(new UpdateTask(url), listener);
    boolean stopped;
    synchronized (running) {
      stopped = released || context == null;
      if (!stopped) running.add(check);
    }
    if (stopped) {
      listener.onCancel(check.task);
      return;
    }
    Thread worker = new Thread(() -> {
      check.run();
      synchronized (running) {
        running.remove(check);
      }
    }, "hot-update");
    worker.setDaemon(true);
    worker.start();
  }

  public void release() {
    Set<Check> checks;
    synchronized (running) {
      released = true;
      checks = new HashSet<>(running);
      running.clear();
    }
    for (Check check : checks) {
      if (check.done.compareAndSet(false, true)) check.listener.onCancel(check.task);
    }
  }

  private File dir() {
    return new File(new File(context.getFilesDir(), "hotupdate"), config.module());
  }

  private void log(String message) {
    if (config.debug()) {
      Log.d(TAG, message);
    }
  }

  /** One update check; done turns true once a final callback is given. */
  private final class Check {
    final UpdateTask task;
    final UpdateListener listener;
    final AtomicBoolean done = new AtomicBoolean();

    Check(UpdateTask task, UpdateListener listener) {
      this.task = task;
      this.listener = listener;
    }

    void run() {
      for (int attempt = 0; !done.get(); attempt++) {
        try {
          attempt();
          return;
        } catch (Exception e) {
          log("attempt " + attempt + " failed: " + e);
          if (attempt >= config.retryCount()) {
            if (done.compareAndSet(false, true)) listener.onError(task, e);
          } else if (!done.get()) {
            listener.onRetry(task, attempt + 1);
            try {
              Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException ie) {
              return;
            }
          }
        }
      }
    }

    private void attempt() throws Exception {
      URL descriptionUrl = new URL(task.url());
      JSONObject description =
          new JSONObject(new String(fetch(descriptionUrl), StandardCharsets.UTF_8));
      String version = description.getString("version");
      URL fileUrl = new URL(descriptionUrl, description.getString("url"));
      String md5 = description.getString("md5");
      if (done.get()) return;
      listener.onConfigSuccess(task, version);

      BundleInfo kept = currentInfo();
      if (kept != null && new File(kept.path()).isFile()
          && VersionUtil.compare(version, kept.version()) <= 0) {
        if (done.compareAndSet(false, true)) listener.onEnd(task);
        return;
      }

      if (done.get()) return;
      listener.onDownloadStart(task);
      byte[] body = fetch(fileUrl);
      if (done.get()) return;
      listener.onDownloadComplete(task);
      listener.onVerifying(task);
      String actual = hex(MessageDigest.getInstance("MD5").digest(body));
      if (!actual.equalsIgnoreCase(md5.trim())) {
        throw new IOException("md5 mismatch: expected " + md5 + ", got " + actual);
      }
      File dir = dir();
      File tmp = new File(dir, BUNDLE_NAME + ".tmp");
      File bundle = new File(dir, BUNDLE_NAME);
      synchronized (HotUpdater.class) {
        if (done.get()) return;
        if (!dir.isDirectory() && !dir.mkdirs()) {
          throw new IOException("cannot create " + dir);
        }
        Files.write(tmp.toPath(), body);
        if (!tmp.renameTo(bundle)) {
          throw new IOException("cannot move " + tmp + " to " + bundle);
        }
        Properties info = new Properties();
        info.setProperty("version", version);
        info.setProperty("path", bundle.getAbsolutePath());
        try (OutputStream out = new FileOutputStream(new File(dir, INFO_NAME))) {
          info.store(out, "hot-update bundle");
        }
      }
      log("kept " + version + " at " + bundle);
      if (done.compareAndSet(false, true)) listener.onSuccess(task, bundle.getAbsolutePath());
    }
  }

  private static byte[] fetch(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(10000);
    try {
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " for " + url);
      }
      try (InputStream in = connection.getInputStream()) {
        return in.readAllBytes();
      }
    } finally {
      connection.disconnect();
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) {
      s.append(String.format("%02x", b));
    }
    return s.toString();
  }
}
