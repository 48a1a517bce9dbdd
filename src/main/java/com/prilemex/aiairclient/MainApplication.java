/*
 * Supplies React Native with the app's host, whose getPackages returns BlePackage as its single
 * package. onCreate records the running application so getInstance can return it.
 */
package com.prilemex.aiairclient;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.prilemex.aiairclient.manager.BlePackage;

import java.util.Collections;
import java.util.List;

/**
 * The app; its React Native host lists the BLE package.
 */
public class MainApplication extends Application implements ReactApplication {

    private static MainApplication instance;

    /**
     * Each getPackages call builds a new BlePackage, so every caller (each JsSide, for example)
     * ends up with modules of its own.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public List<ReactPackage> getPackages() {
            return Collections.singletonList(new BlePackage());
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until onCreate has run, getInstance returns null.
        instance = this;
    }
}
