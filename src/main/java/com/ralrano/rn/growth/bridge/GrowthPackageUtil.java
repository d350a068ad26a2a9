/*
 * Builds a list of eighteen third-party React Native package instances, one for each package
 * imported here. It has a single static method and no state, so every call is independent. Callers
 * receive the packages in the fixed order written below.
 */
package com.ralrano.rn.growth.bridge;

import com.BV.LinearGradient.LinearGradientPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.facebook.react.ReactPackage;
import com.horcrux.svg.SvgPackage;
import com.imagepicker.ImagePickerPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactcommunity.rndatetimepicker.RNDateTimePickerPackage;
import com.reactnative.ivpusic.imagepicker.PickerPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.clipboard.ClipboardPackage;
import com.reactnativecommunity.picker.RNCPickerPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.rnfs.RNFSPackage;
import com.rnziparchive.RNZipArchivePackage;
import com.swmansion.gesturehandler.RNGestureHandlerPackage;
import com.th3rdwave.safeareacontext.SafeAreaContextPackage;
import com.zoontek.rnpermissions.RNPermissionsPackage;

import io.sentry.react.RNSentryPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GrowthPackageUtil {

    public static List<ReactPackage> getAllThirdPackages() {
        // Each call creates new package instances and wraps them in an ArrayList, so callers get a
        // mutable list they can add to or remove from. A list from Arrays.asList alone would be
        // fixed-size, and changes to one returned list do not affect later calls.
        return new ArrayList<>(Arrays.asList(
                new AsyncStoragePackage(),
                new ClipboardPackage(),
                new RNDateTimePickerPackage(),
                new RNCPickerPackage(),
                new RNFSPackage(),
                new RNGestureHandlerPackage(),
                new SafeAreaContextPackage(),
                new SvgPackage(),
                new RNZipArchivePackage(),
                new VectorIconsPackage(),
                new ImagePickerPackage(),
                new RNDeviceInfo(),
                new RNPermissionsPackage(),
                new RNCWebViewPackage(),
                new PickerPackage(),
                new LottiePackage(),
                new LinearGradientPackage(),
                new RNSentryPackage()
        ));
    }
}
