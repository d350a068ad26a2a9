/*
 * Hosts a cached React Native root view in a full-screen, edge-to-edge activity and forwards
 * activity lifecycle, back, configuration, result and permission events to the React instance. On
 * creation it tells the growth runtime a container exists, asks the runtime to accept it, then
 * fetches the root view and host from the cache manager. Events are forwarded only while this
 * activity's host is still the cache manager's current host. On destroy it detaches the root view
 * by this container's uuid and tells the runtime the container is gone.
 */
package com.ralrano.rn.growth.controller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrano.rn.growth.rn.GrowthReactHost;
import com.ralrano.rn.growth.rn.GrowthRnCacheViewManager;
import com.ralrano.rn.growth.runtime.AviaGrowthRuntime;
import com.ralrano.rn.growth.utils.GrowthLog;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.soloader.SoLoader;
import com.safedk.android.utils.Logger;

import java.util.UUID;

/**
 * 承载 Growth RN 页面的宿主 Activity。
 * <p>
 * 持有 RN 根视图并负责生命周期转发；页面关闭时释放资源并通知运行时实例销毁。
 * </p>
 */
public class GrowthRnActivity extends AppCompatActivity implements
    DefaultHardwareBackBtnHandler, PermissionAwareActivity {

  private static final String TAG = "GrowthRnActivity";
  /** 本容器在缓存层中的标识，用于取回和移除 RN 根视图。 */
  private final String uuid = String.valueOf(UUID.randomUUID());
  /**
   * Set in onCreate from the cache manager and compared against it by instanceManager; stays null
   * if onCreate returns early.
   */
  @Nullable
  private GrowthReactHost growthReactHost;
  // Permissions
  private @Nullable PermissionListener mPermissionListener;
  /**
   * Built in onRequestPermissionsResult and run, then cleared, on the next onResume.
   */
  private @Nullable Callback mPermissionsCallback;

  @Nullable
  private ReactInstanceManager instanceManager() {
    ReactNativeHost reactNativeHost = growthReactHost;
    if (reactNativeHost != null && reactNativeHost == GrowthRnCacheViewManager
        .getInstance().getGrowthReactHost()) {
      return reactNativeHost.getReactInstanceManager();
    } else {
      return null;
    }
  }

  /**
   * 启动 Growth RN Activity，bundle 作为 Intent extras 传入。
   */
  public static void startActivity(Context context, @Nullable Bundle bundle) {
    Intent intent = new Intent(context, GrowthRnActivity.class);
    if (bundle != null) {
      intent.putExtras(bundle);
    }
    // The helper logs the call and starts nothing when the intent is null.
    safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ReactInstanceManager reactInstanceManager = instanceManager();
    if (reactInstanceManager != null) {
      reactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    ReactInstanceManager reactInstanceManager = instanceManager();
    if (reactInstanceManager != null) {
      reactInstanceManager.onBackPressed();
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    ReactInstanceManager reactInstanceManager = instanceManager();
    if (reactInstanceManager != null) {
      reactInstanceManager.onConfigurationChanged(this, newConfig);
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // Runs before super.onCreate and before any React Native objects are touched in this method.
    SoLoader.init(this, /* native exopackage */ false);
    super.onCreate(savedInstanceState);
    // The creation notice comes before the attach check, so the runtime hears of every container,
    // including ones it then refuses.
    AviaGrowthRuntime.getInstance().onContainerCreated();
    // On refusal no content view or host is set, so instanceManager returns null for every later
    // callback.
    if (!AviaGrowthRuntime.getInstance().onContainerAttached(this)) {
      GrowthLog.w(TAG, "unexpected container, finish");
      return;
    }
    // The cache manager keys root views by this activity's uuid.
    FrameLayout growthRootView = GrowthRnCacheViewManager
        .getInstance()
        .getRnRootView(uuid);

    if (growthRootView == null) {
      GrowthLog.w(TAG, "no RN host, finish");
      finish();
      return;
    } else {
      // Shows the cached view whatever visibility it was left with.
      growthRootView.setVisibility(View.VISIBLE);
    }

    setContentView(growthRootView);
    // Read after the view is attached, so instanceManager can match it against the same cache
    // manager.
    growthReactHost = GrowthRnCacheViewManager.getInstance().getGrowthReactHost();
    // Enable edge-to-edge display - allow content to draw under system bars
    final Window window = getWindow();
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the RN view lay out under the status bar.
    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From API 26 the navigation bar icons are drawn dark to suit the white bar set below.
      flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    }
    window.getDecorView().setSystemUiVisibility(flags);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.WHITE);
    GrowthLog.i(TAG, "onCreate");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Detaches the cached root view from this window by uuid.
    GrowthRnCacheViewManager.getInstance().removeFromParentView(uuid);
    AviaGrowthRuntime.getInstance().onContainerDestroyed(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    ReactInstanceManager reactInstanceManager = instanceManager();
    if (reactInstanceManager != null) {
      reactInstanceManager.onHostPause(this);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The result is not delivered now; the callback holds it until onResume, after the React host
    // has resumed.
    mPermissionsCallback =
        new Callback() {
          @Override
          public void invoke(Object... args) {
            final PermissionListener listener = mPermissionListener;
            // The listener is kept when it returns false, so a later result can still reach it.
            if (listener != null && listener.onRequestPermissionsResult(
                requestCode, permissions, grantResults)) {
              mPermissionListener = null;
            }
          }
        };
  }

  @Override
  protected void onResume() {
    super.onResume();
    ReactInstanceManager reactInstanceManager = instanceManager();
    if (reactInstanceManager != null) {
      // Passes this activity as the back handler, so React Native's fallback lands in
      // invokeDefaultOnBackPressed.
      reactInstanceManager.onHostResume(this, this);
    }
    // Delivers any permission result deferred by onRequestPermissionsResult once the host is
    // active.
    if (mPermissionsCallback != null) {
      mPermissionsCallback.invoke();
      mPermissionsCallback = null;
    }
    AviaGrowthRuntime.getInstance().onContainerResumed();
  }

  @Override
  public void requestPermissions(
      final String[] permissions, final int requestCode, final PermissionListener listener) {
    mPermissionListener = listener;
    // Below API 23 no request is made and no result arrives, but the listener stays stored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(permissions, requestCode);
  }

  public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    context.startActivity(intent);
  }

  @Override
  public void invokeDefaultOnBackPressed() {

  }
}
