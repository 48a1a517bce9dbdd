/*
 * Exposes BLE operations to JavaScript as BleModule. Each @ReactMethod forwards to one BleModel
 * call through call(), which turns any exception into a rejection of that method's promise.
 * Otherwise BleModel receives the promise and settles it itself.
 */
package com.prilemex.aiairclient.manager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.prilemex.aiairclient.utils.AppLog;

/**
 * The module JS calls as BleModule; each call goes on to BleModel, and an exception it throws
 * rejects the promise.
 */
public class BleModule extends ReactContextBaseJavaModule {

    /**
     * A Runnable that may throw checked exceptions, so call() can catch every failure in one
     * place.
     */
    private interface Call {
        void run() throws Exception;
    }

    private final BleModel bleModel;

    public BleModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Each module instance owns its own BleModel, so a newly created module does not share
        // that state with an earlier one.
        bleModel = new BleModel(getReactApplicationContext());
    }

    @Override
    public String getName() {
        return "BleModule";
    }

    @ReactMethod
    public void getBleStatus(Promise promise) {
        call("getBleStatus", promise, () -> bleModel.getBleStatus(promise));
    }

    @ReactMethod
    public void getDevRssi(String macs, int time, Promise promise) {
        call("getDevRssi", promise, () -> bleModel.getDevRssi(macs, time, promise));
    }

    @ReactMethod
    public void stopSearch() {
        // There is no promise here, so a failure is only logged.
        call("stopSearch", null, bleModel::stopSearch);
    }

    @ReactMethod
    public void connectDevice(String deviceId, int type, Promise promise) {
        call("connectDevice", promise, () -> bleModel.connectDevice(deviceId, type, promise));
    }

    @ReactMethod
    public void disConnected(Promise promise) {
        call("disConnected", promise, () -> bleModel.disConnected(promise));
    }

    /** data holds numbers 0-255. */
    @ReactMethod
    public void sendData(int cmd, ReadableArray data, Promise promise) {
        call("sendData", promise, () -> {
            // A null array from JS is passed on as null, not as an empty array.
            byte[] bytes = null;
            if (data != null) {
                bytes = new byte[data.size()];
                for (int i = 0; i < bytes.length; i++) {
                    // The cast keeps the low 8 bits: 255 becomes the byte -1, which sends the same
                    // bits, and 256 would wrap to 0.
                    bytes[i] = (byte) data.getInt(i);
                }
            }
            bleModel.sendData(cmd, bytes, promise);
        });
    }

    @ReactMethod
    public void upgradeFirmware(String base64Pack, Promise promise) {
        call("upgradeFirmware", promise, () -> bleModel.upgradeFirmware(base64Pack, promise));
    }

    /**
     * Logs the method name with the exception. The rejection uses the method name as its code and
     * the exception's toString as its message.
     */
    private static void call(String name, Promise promise, Call call) {
        try {
            call.run();
        } catch (Exception e) {
            AppLog.LOG_E(name + " e -> " + e);
            if (promise != null) {
                promise.reject(name, e.toString());
            }
        }
    }
}
