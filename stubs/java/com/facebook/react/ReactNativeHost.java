// Stand-in for React Native's ReactNativeHost: builds its ReactInstanceManager, on first use, from
// the subclass's packages, JS bundle and JS exception handler.
package com.facebook.react;

import android.app.Application;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JSExceptionHandler;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application mApplication;
    @Nullable private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = createReactInstanceManager();
        }
        return mReactInstanceManager;
    }

    public boolean hasInstance() {
        return mReactInstanceManager != null;
    }

    protected ReactInstanceManager createReactInstanceManager() {
        // As in React Native, a null bundle file means the bundle asset named by getBundleAssetName.
        String jsBundleFile = getJSBundleFile();
        if (jsBundleFile == null) {
            jsBundleFile = "assets://" + getBundleAssetName();
        }
        return new ReactInstanceManager(mApplication, getPackages(), jsBundleFile,
                getJSExceptionHandler());
    }

    /** An "assets://" name or a file path; null loads the asset {@link #getBundleAssetName()}. */
    @Nullable
    protected String getJSBundleFile() {
        return null;
    }

    protected String getBundleAssetName() {
        return "index.android.bundle";
    }

    /** Null: a JS error is rethrown. */
    @Nullable
    protected JSExceptionHandler getJSExceptionHandler() {
        return null;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
