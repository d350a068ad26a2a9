/*
 * Wraps the process-wide cache view manager for callers. createHost preloads a host and adds its
 * root view, invisible, to an optional preload container. The other methods forward destroy,
 * detach and state queries to the manager. The container is held only weakly. currentEmitter looks
 * up the GrowthDataEmitter native module in the running React context and returns null at any step
 * where that context is not yet running.
 */
package com.ralrano.rn.growth.rn;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrano.rn.growth.bridge.GrowthDataEmitter;
import com.ralrano.rn.growth.bundle.ResolvedBundle;
import com.ralrano.rn.growth.utils.GrowthLog;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;

import java.lang.ref.WeakReference;

/** Facade over the process-wide RN host and its preload container. */
public class GrowthRnLoader {
  private static final String TAG = "RnLoader";

  /**
   * Holder idiom: class initialisation creates the single instance lazily on the first getInstance
   * call.
   */
  private static final class Holder {
    private static final GrowthRnLoader INSTANCE = new GrowthRnLoader();

    static GrowthRnLoader get() {
      return INSTANCE;
    }
  }

  public static GrowthRnLoader getInstance() {
    return Holder.get();
  }

  @Nullable private WeakReference<ViewGroup> containerRef;

  private GrowthRnLoader() {
  }

  public boolean createHost(
      @NonNull Activity activity,
      @Nullable ViewGroup container,
      @NonNull ResolvedBundle bundle,
      int instanceVersion) {
    // A null container keeps the earlier reference instead of clearing it; only detach resets it.
    if (container != null) {
      containerRef = new WeakReference<>(container);
    }
    // Read once before the factory runs, so the lambda adds the view to the container captured
    // here.
    final ViewGroup preloadContainer = getPreloadContainer();

    try {
      GrowthRnCacheViewManager.getInstance().preLoadView(
          activity, () -> {
            final ReactRootView rootView = new ReactRootView(activity);
            if (preloadContainer != null) {
              // With a container, the preloaded view is added but stays invisible; without one, it
              // stays unparented.
              rootView.setVisibility(View.INVISIBLE);
              preloadContainer.addView(rootView);
            }
            return rootView;
          },
          bundle,
          instanceVersion);
      return true;
    } catch (Throwable throwable) {
      GrowthLog.e(TAG, "create host failed", throwable);
      destroyHost();
      return false;
    }
  }

  /** Resolves the current JS event emitter without exposing React Native internals to callers. */
  @Nullable
  public GrowthDataEmitter currentEmitter() {
    final ReactNativeHost host = GrowthRnCacheViewManager.getInstance().getGrowthReactHost();
    // hasInstance is checked first because getReactInstanceManager on a host without an instance
    // would create one.
    if (host == null || !host.hasInstance()) {
      return null;
    }
    final ReactInstanceManager manager = host.getReactInstanceManager();
    final ReactContext context = manager.getCurrentReactContext();
    // A context without an active catalyst instance cannot provide native modules yet, so null is
    // returned instead of looking one up.
    if (context == null || !context.hasActiveCatalystInstance()) {
      return null;
    }
    return context.getNativeModule(GrowthDataEmitter.class);
  }

  /** Tears down the current RN host, if any. */
  public void destroyHost() {
    // Skips teardown when only one of the view and the manager exists, because hasHost requires
    // both.
    if (!hasHost()) {
      return;
    }
    GrowthLog.i(TAG, "destroy host");
    GrowthRnCacheViewManager.getInstance().destroy();
  }

  /** Forgets the preload container and detaches the host, returning its teardown task. */
  @Nullable
  public Runnable detach() {
    // Unlike destroyHost, this also drops the container reference, and it returns the teardown
    // task for the caller to run or park instead of running it.
    containerRef = null;
    return GrowthRnCacheViewManager.getInstance().detach();
  }

  @Nullable
  public Activity getPreloadActivity() {
    return GrowthRnCacheViewManager.getInstance().getCurrentActivity();
  }

  @Nullable
  public ViewGroup getPreloadContainer() {
    return containerRef == null ? null : containerRef.get();
  }

  public boolean hasHost() {
    return GrowthRnCacheViewManager.getInstance().hasHost();
  }
}
