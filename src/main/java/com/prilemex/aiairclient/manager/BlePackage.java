/*
 * Gives React Native a list holding one new BleModule bound to the given context each time it
 * asks; MainApplication's host returns this package.
 */
package com.prilemex.aiairclient.manager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Gives React Native the BLE module.
 */
public class BlePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new BleModule(reactContext));
    }
}
