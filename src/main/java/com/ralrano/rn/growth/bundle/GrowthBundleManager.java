/*
 * Chooses which JS bundle the RN host runs and drives update checks for it. init records once
 * whether a packaged bundle is present and what version it has, then creates a HotUpdater. load
 * asks that updater to check a URL built from the config and posts at most one result to the main
 * thread. With no updater, load instead calls back false at once on the caller's thread. resolve
 * weighs the packaged bundle against the updater's current download and returns a ResolvedBundle.
 * release drops the updater, so load reports false until init runs again and resolve falls back to
 * assets only.
 */
package com.ralrano.rn.growth.bundle;

import a5.HotUpdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrano.rn.growth.config.GrowthConfig;
import com.ralrano.rn.growth.config.GrowthConstants;
import com.ralrano.rn.growth.utils.GrowthLog;
import com.ralrano.rn.growth.utils.VersionUtil;

import d5.ConfigBuilder;
import d5.UrlBuilder;

import h5.BundleInfo;

import j5.UpdateListener;
import j5.UpdateTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class GrowthBundleManager {

  private static final String TAG = "BundleManager";
  /**
   * Passed to the updater as its retry count and shown as the denominator in retry logs, e.g.
   * "retry 2/5".
   */
  private static final int MAX_RETRY = 5;
  /**
   * Prefix marking jsBundleFile as an APK asset rather than a filesystem path; resolve joins it
   * with BUNDLE_ASSET_NAME.
   */
  private static final String ASSETS_PREFIX = "assets://";

  public interface LoadCallback {
    void onFinish(boolean updated);
  }

  /**
   * Bound to the main looper so every listener-driven LoadCallback result reaches the UI thread,
   * whatever thread the listener runs on.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private boolean assetsAvailable;
  @Nullable private String assetsVersion;
  /**
   * Null before init and after release; init uses a non-null value to skip repeat setup.
   */
  @Nullable private HotUpdater downloader;

  @NonNull
  public String currentVersion() {
    // Gives "" when neither a packaged nor a downloaded bundle resolves, or when the chosen bundle
    // has no version.
    ResolvedBundle resolved = resolve();
    return resolved != null && resolved.version != null ? resolved.version : "";
  }

  public void init(Context context, GrowthConfig config) {
    if (downloader != null) {
      return;
    }
    Context appContext = context.getApplicationContext();
    // Reads the packaged bundle's presence and version once; resolve reuses these fields on every
    // call.
    loadAssetsInfo(appContext);

    HotUpdater hotUpdater = new HotUpdater();
    downloader = hotUpdater;
    hotUpdater.init(
        appContext,
        ConfigBuilder.builder()
            .setModule(GrowthConstants.MODULE_NAME)
            .setDeviceId(config.getDeviceId())
            .setRetryCount(MAX_RETRY)
            .setDebug(config.isEnableDebug())
            .build());

    GrowthLog.i(TAG, "init assets=" + (assetsAvailable ? assetsVersion : "missing"));
  }

  public void load(GrowthConfig config, LoadCallback callback) {
    HotUpdater hotUpdater = downloader;
    if (hotUpdater == null) {
      GrowthLog.w(TAG, "check skipped, downloader released");
      callback.onFinish(false);
      return;
    }

    // The source flag is lower-cased with Locale.ROOT so the URL segment does not change with the
    // device locale, e.g. the Turkish dotted i.
    String updateUrl = UrlBuilder.build(
        "https://hot-update.example/bundles/",
        GrowthConstants.MODULE_NAME,
        config.getEnvironment(),
        config.getSourceFlag().toLowerCase(Locale.ROOT),
        null);

    GrowthLog.i(TAG, "check start current=" + currentVersion());

    // Only the first terminal result is forwarded to the callback.
    final AtomicBoolean done = new AtomicBoolean(false);
    // Shared by onEnd, onCancel and onError: each reports false, but only if no result was sent
    // yet.
    final Runnable finish = () -> {
      if (done.compareAndSet(false, true)) {
        mainHandler.post(() -> callback.onFinish(false));
      }
    };

    hotUpdater.checkUpdate(updateUrl, new UpdateListener() {
      @Override
      public void onConfigSuccess(@NonNull UpdateTask task, String version) {
        GrowthLog.i(TAG, "config version=" + version);
      }

      @Override
      public void onDownloadStart(@NonNull UpdateTask task) {
        GrowthLog.i(TAG, "download start");
      }

      @Override
      public void onVerifying(@NonNull UpdateTask task) {
        GrowthLog.i(TAG, "verifying md5");
      }

      @Override
      public void onDownloadComplete(@NonNull UpdateTask task) {
        GrowthLog.i(TAG, "download file complete");
      }

      @Override
      public void onSuccess(@NonNull UpdateTask task, @NonNull String path) {
        GrowthLog.i(TAG, "hot update downloaded current=" + currentVersion());
        // Claims the same flag as finish, so a later onEnd or onError cannot send a second, false
        // result.
        if (done.compareAndSet(false, true)) {
          mainHandler.post(() -> callback.onFinish(true));
        }
      }

      @Override
      public void onEnd(@NonNull UpdateTask task) {
        GrowthLog.i(TAG, "hot update ended, local bundle already valid");
        finish.run();
      }

      @Override
      public void onCancel(@NonNull UpdateTask task) {
        GrowthLog.w(TAG, "hot update cancelled");
        finish.run();
      }

      @Override
      public void onError(@Nullable UpdateTask task, @Nullable Throwable throwable) {
        GrowthLog.w(TAG,
            "hot update failed: " + (throwable != null ? throwable.getClass().getSimpleName() : "unknown"));
        finish.run();
      }

      @Override
      public void onRetry(@NonNull UpdateTask task, int retryCount) {
        GrowthLog.w(TAG, "retry " + retryCount + "/" + MAX_RETRY);
      }
    });
  }

  public void release() {
    HotUpdater hotUpdater = downloader;
    if (hotUpdater != null) {
      hotUpdater.release();
    }
    downloader = null;
  }

  @Nullable
  public ResolvedBundle resolve() {
    ResolvedBundle assets = assetsAvailable
        ? new ResolvedBundle(assetsVersion, ASSETS_PREFIX + GrowthConstants.BUNDLE_ASSET_NAME, false)
        : null;

    // A download counts only when the updater reports a path naming a non-empty regular file;
    // otherwise the assets choice, possibly null, is returned.
    BundleInfo downloaded = downloader != null ? downloader.currentInfo() : null;
    if (downloaded == null || downloaded.path() == null) {
      return assets;
    }

    File bundleFile = new File(downloaded.path());
    if (!bundleFile.isFile() || bundleFile.length() == 0L) {
      return assets;
    }

    // Prefer the assets bundle when it is newer than the downloaded one.
    if (assets != null && VersionUtil.compare(assets.version, downloaded.version()) > 0) {
      return assets;
    }
    // Reached when there is no assets bundle or VersionUtil.compare gives zero or less, so an
    // equal version keeps the download.
    return new ResolvedBundle(downloaded.version(), bundleFile.getAbsolutePath(), true);
  }

  private void loadAssetsInfo(Context context) {
    // Opens the asset only to test that it exists; any failure marks the packaged bundle missing.
    try (InputStream ignored = context.getAssets().open(GrowthConstants.BUNDLE_ASSET_NAME)) {
      assetsAvailable = true;
    } catch (Exception e) {
      assetsAvailable = false;
    }

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        context.getAssets().open(GrowthConstants.BUNDLE_CONFIG_NAME), StandardCharsets.UTF_8))) {
      StringBuilder json = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        json.append(line);
      }
      String version = new JSONObject(json.toString()).optString("version", "");
      // A missing file, unparsable JSON or an empty "version" all leave assetsVersion null.
      assetsVersion = version.isEmpty() ? null : version;
    } catch (Exception e) {
      assetsVersion = null;
    }
  }
}
