package com.ralrano.rn.growth.rn;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrano.rn.growth.bridge.GrowthPackage;
import com.ralrano.rn.growth.bridge.GrowthPackageUtil;
import com.ralrano.rn.growth.bundle.ResolvedBundle;
import com.ralrano.rn.growth.runtime.AviaGrowthRuntime;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSExceptionHandler;

import java.util.ArrayList;
import java.util.List;

/** The RN host of the growth page: runs the resolved JS bundle with the growth packages. */
public class GrowthReactHost extends ReactNativeHost {

  @NonNull private final ResolvedBundle bundle;

  public GrowthReactHost(@NonNull Application application, @NonNull ResolvedBundle bundle) {
    super(application);
    this.bundle = bundle;
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // Always the packaged or downloaded bundle, never a development server.
    return false;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    // Extra packages are read when the instance manager is built, so a change applies to the next
    // host.
    final List<ReactPackage> packages = new ArrayList<>();
    packages.add(new GrowthPackage());
    packages.addAll(GrowthPackageUtil.getAllThirdPackages());
    packages.addAll(AviaGrowthRuntime.getInstance().getExtraPackages());
    return packages;
  }

  @Nullable
  @Override
  protected String getJSBundleFile() {
    // An "assets://" name or the path of a downloaded bundle.
    return bundle.jsBundleFile;
  }

  @Nullable
  @Override
  protected JSExceptionHandler getJSExceptionHandler() {
    // A JS error that reaches native code is fatal to the page.
    return error -> AviaGrowthRuntime.getInstance().onJsFatal(error);
  }
}
