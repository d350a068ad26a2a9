/*
 * Holds a single process-wide React Native host: the instance manager, its root view, the activity
 * that preloaded it, and the id of the caller currently holding the view. preLoadView builds a new
 * host and starts the "growth" app on a root view made by the factory. getRnRootView unparents the
 * view and records its new owner. removeFromParentView unparents the view only for the matching
 * owner, or for a null id. detach clears every field at once and returns a deferred teardown for
 * the captured view and manager, and destroy runs that teardown immediately.
 */
package com.ralrano.rn.growth.rn;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrano.rn.growth.bundle.ResolvedBundle;
import com.ralrano.rn.growth.utils.GrowthLog;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.soloader.SoLoader;

import java.lang.ref.WeakReference;
import java.util.Objects;

/** Owns the reusable React Native host: instance manager, root view, lifecycle callbacks. */
public class GrowthRnCacheViewManager {

  /**
   * Lets the caller build the root view and decide where it is parked before the app starts.
   */
  public interface ReactViewFactory {
    ReactRootView createView();
  }

  private static final String TAG = "GrowthRnCacheViewManager";

  private static final GrowthRnCacheViewManager instance = new GrowthRnCacheViewManager();

  @Nullable private ReactRootView mRootView;
  @Nullable private ReactInstanceManager mReactInstanceManager;
  /**
   * Weak, so the cached host does not keep the preloading activity alive; getCurrentActivity
   * returns null once the activity is collected.
   */
  @Nullable private WeakReference<Activity> mCurrentActivity;
  @Nullable private GrowthReactHost growthReactHost;
  /**
   * Id of the caller that last took the root view through getRnRootView; null after detach, or
   * when the view was taken with a null id.
   */
  @Nullable private String ownerId;

  public static GrowthRnCacheViewManager getInstance() {
    return instance;
  }

  /**
   * Any failure, including a ClassCastException from a parent that is not a ViewGroup, is logged
   * rather than thrown.
   */
  private static void removeFromParent(ReactRootView view) {
    try {
      final ViewParent parent = view.getParent();
      if (parent != null) {
        ((ViewGroup) parent).removeView(view);
      }
    } catch (Throwable throwable) {
      GrowthLog.e(TAG, "removeFromParentView failed", throwable);
    }
  }

  /**
   * Unmounts the app before destroying the manager. One try covers both steps, so an exception
   * while unmounting skips manager.destroy.
   */
  private static void destroyHost(@Nullable ReactRootView rootView,
      @Nullable ReactInstanceManager manager) {
    try {
      if (rootView != null) {
        rootView.unmountReactApplication();
        removeFromParent(rootView);
      }
      if (manager != null) {
        manager.destroy();
      }
    } catch (Throwable throwable) {
      GrowthLog.e(TAG, "destroy failed", throwable);
    }
  }

  /**
   * Overwrites the host fields without tearing down an earlier host, so any existing host must be
   * detached or destroyed first, or its references are dropped.
   */
  public void preLoadView(@NonNull final Activity activity,
      @NonNull final ReactViewFactory viewFactory,
      @NonNull ResolvedBundle bundle,
      int instanceVersion) {
    mCurrentActivity = new WeakReference<>(activity);
    final long startTime = System.currentTimeMillis();
    ReactFeatureFlags.enableEagerRootViewAttachment = false;
    // Native libraries must be loaded before the React host and root view are created.
    SoLoader.init(activity, false);
    growthReactHost = new GrowthReactHost(activity.getApplication(), bundle);
    mReactInstanceManager = growthReactHost.getReactInstanceManager();
    mRootView = viewFactory.createView();
    // This listener runs when the root view attaches to the React instance, so its cost covers the
    // asynchronous start. The cost logged at the end of the method covers only the synchronous
    // part.
    mRootView.setEventListener(rootView -> {
      final long cost = System.currentTimeMillis() - startTime;
      GrowthLog.i(TAG, "onAttachedToReactInstance, cost=" + cost + "ms");
    });
    final Bundle initialAppProperties = new Bundle();
    // The JS app receives instanceVersion as an initial property under this key.
    initialAppProperties.putInt("instanceVersion", instanceVersion);
    mRootView.startReactApplication(mReactInstanceManager, "growth", initialAppProperties);
    final long cost = System.currentTimeMillis() - startTime;
    GrowthLog.i(TAG, "preload " + bundle + " cost=" + cost + "ms");
  }

  /** Detaches the current host and tears it down immediately. */
  public void destroy() {
    final Runnable retiredTask = detach();
    if (retiredTask != null) {
      retiredTask.run();
    }
  }

  /** Clears references immediately and returns the teardown task, or null when there is no host. */
  @Nullable
  public Runnable detach() {
    // Copies the view and manager into locals before clearing the fields. The returned task
    // therefore tears down exactly this host, even if a new one is preloaded before it runs.
    final ReactRootView rootView = mRootView;
    final ReactInstanceManager manager = mReactInstanceManager;
    mRootView = null;
    mReactInstanceManager = null;
    growthReactHost = null;
    ownerId = null;
    // Returns null only when neither object exists. A half-built host still gets a task, and
    // destroyHost skips the part that is null.
    if (rootView == null && manager == null) {
      return null;
    }
    return () -> destroyHost(rootView, manager);
  }

  @Nullable
  public GrowthReactHost getGrowthReactHost() {
    return growthReactHost;
  }

  @Nullable
  public ReactRootView getRnRootView(@Nullable String currentOwnerId) {
    if (mRootView == null) {
      return null;
    }
    // A null id skips the owner check, so the view is always unparented from its previous holder
    // before ownership moves to currentOwnerId.
    removeFromParentView(null);
    ownerId = currentOwnerId;
    return mRootView;
  }

  public boolean hasHost() {
    return mRootView != null && mReactInstanceManager != null;
  }

  public void removeFromParentView(@Nullable String currentOwnerId) {
    if (mRootView == null) {
      return;
    }
    // A non-null id that differs from the recorded owner leaves the view in place, so a former
    // owner cannot pull the view away from a newer one.
    if (currentOwnerId != null && !Objects.equals(ownerId, currentOwnerId)) {
      return;
    }
    removeFromParent(mRootView);
  }

  @Nullable
  public Activity getCurrentActivity() {
    return mCurrentActivity != null ? mCurrentActivity.get() : null;
  }
}
