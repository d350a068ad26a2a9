// Stand-in for React Native's ReactContext: holds the native modules of a React instance; its JS
// module calls go, on the main looper, to what whoever plays the JS page set (no JS runs here).
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactContext extends ContextWrapper {

    private static final String TAG = "ReactNative";
    /** Stand-in only: the JS side's implementation of each JS module, set by whoever plays the page. */
    private static final Map<Class<?>, Object> sJSModules = new ConcurrentHashMap<>();

    private final Map<Class<?>, NativeModule> mNativeModules = new LinkedHashMap<>();
    private volatile boolean mActive;
    @Nullable private JSExceptionHandler mJSExceptionHandler;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Stand-in only: whoever plays the JS page (a test, the start example) sets here what receives
     * the calls native code makes on a JS module, e.g. {@code RCTDeviceEventEmitter} events or the
     * {@code AppRegistry.runApplication} that carries the initial props; null removes it.
     */
    public static <T extends JavaScriptModule> void setJSModuleImplementation(
            Class<T> jsInterface, @Nullable T implementation) {
        if (implementation == null) {
            sJSModules.remove(jsInterface);
        } else {
            sJSModules.put(jsInterface, implementation);
        }
    }

    /** Called by the instance manager with every package's modules, which makes the instance active. */
    public void initializeWithModules(Collection<NativeModule> modules) {
        for (NativeModule module : modules) {
            mNativeModules.put(module.getClass(), module);
        }
        mActive = true;
    }

    public boolean hasActiveCatalystInstance() {
        return mActive;
    }

    @Nullable
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mNativeModules.values()) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    /** Each call is logged and then, posted to the main looper as JS runs later, handed to the JS side. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (!mActive) {
            throw new IllegalStateException("No active React instance for " + jsInterface.getSimpleName());
        }
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[] {jsInterface}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    Log.d(TAG, "JS call " + jsInterface.getSimpleName() + "." + method.getName()
                            + (args == null ? "()" : Arrays.toString(args)));
                    new Handler(Looper.getMainLooper()).post(() -> callJS(jsInterface, method, args));
                    return null;
                }));
    }

    private void callJS(Class<?> jsInterface, Method method, @Nullable Object[] args) {
        Object implementation = sJSModules.get(jsInterface);
        // Calls to a destroyed instance, or that no one plays, are dropped.
        if (!mActive || implementation == null) {
            return;
        }
        try {
            method.invoke(implementation, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // An exception thrown by the JS side is a JS error; an Error (a failed assertion) is not.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                handleException((Exception) cause);
            } else {
                throw (Error) cause;
            }
        }
    }

    public void setJSExceptionHandler(@Nullable JSExceptionHandler jsExceptionHandler) {
        mJSExceptionHandler = jsExceptionHandler;
    }

    /** A JS error: passed to the installed JS exception handler, rethrown when there is none. */
    public void handleException(Exception e) {
        JSExceptionHandler handler = mJSExceptionHandler;
        if (handler == null) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        handler.handleException(e);
    }

    /** Called by the instance manager: invalidates every native module and ends the instance. */
    public void destroy() {
        mActive = false;
        for (NativeModule module : mNativeModules.values()) {
            module.invalidate();
        }
        mNativeModules.clear();
    }
}
