/*
 * Registers the SDK's two native modules, GrowthDataEmitter and GrowthModule, with React Native
 * and supplies no view managers. Each call to createNativeModules builds fresh module instances
 * bound to the given context.
 */
package com.ralrano.rn.growth.bridge;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 向 React Native 注册的模块列表。
 */
public class GrowthPackage implements ReactPackage {

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // An immutable empty list is returned because the package provides no custom views.
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        final List<NativeModule> modules = new ArrayList<>();
        modules.add(new GrowthDataEmitter(reactContext));
        modules.add(new GrowthModule(reactContext));
        return modules;
    }
}
