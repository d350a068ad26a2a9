// Stand-in for React Native's ReactInstanceManager: creates the React context with every package's
// native modules when a root view starts, runs no JS, and accepts the host activity's lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JSExceptionHandler;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

    private static final String TAG = "ReactNative";
    private static final String ASSETS_PREFIX = "assets://";

    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final String mJSBundleFile;
    @Nullable private final JSExceptionHandler mJSExceptionHandler;
    @Nullable private ReactContext mCurrentReactContext;
    @Nullable private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;

    ReactInstanceManager(Context context, List<ReactPackage> packages, String jsBundleFile,
            @Nullable JSExceptionHandler jsExceptionHandler) {
        mApplicationContext = context.getApplicationContext();
        mPackages = new ArrayList<>(packages);
        mJSBundleFile = jsBundleFile;
        mJSExceptionHandler = jsExceptionHandler;
    }

    @Nullable
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /** Creates the context on the first root view, then runs the root view's application. */
    void attachRootView(ReactRootView rootView) {
        if (mCurrentReactContext == null && !createReactContext()) {
            return;
        }
        rootView.runApplication(mCurrentReactContext);
    }

    /** False when the bundle cannot be loaded; that error went to the JS exception handler. */
    private boolean createReactContext() {
        ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
        context.setJSExceptionHandler(mJSExceptionHandler);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.initializeWithModules(modules);
        // The bundle is opened as React Native would load it, but no JS runs.
        try (InputStream ignored = mJSBundleFile.startsWith(ASSETS_PREFIX)
                ? context.getAssets().open(mJSBundleFile.substring(ASSETS_PREFIX.length()))
                : new FileInputStream(mJSBundleFile)) {
            Log.i(TAG, "loaded JS bundle " + mJSBundleFile + " with " + modules.size() + " native modules");
            mCurrentReactContext = context;
            return true;
        } catch (Exception e) {
            // No JS runs without its bundle: the instance ends and the error goes to the handler.
            context.destroy();
            context.handleException(new RuntimeException("Unable to load script " + mJSBundleFile, e));
            return false;
        }
    }

    public void destroy() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.destroy();
            mCurrentReactContext = null;
        }
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonImpl = defaultBackButtonImpl;
    }

    public void onHostPause(Activity activity) {
        // Accepted; there is no JS timer or view to pause.
    }

    /** As in React Native, JS gets "hardwareBackPress"; with no context the activity's default runs. */
    public void onBackPressed() {
        ReactContext context = mCurrentReactContext;
        if (context == null) {
            if (mDefaultBackButtonImpl != null) {
                mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
            }
            return;
        }
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("hardwareBackPress", null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        // Accepted; no native module here listens for activity results.
    }

    public void onConfigurationChanged(Context updatedContext, @Nullable Configuration newConfig) {
        // Accepted; there are no views to restyle.
    }
}
