/*
 * Stand-in for React Native's Java bridge, which can't be had here (see README): only the members
 * that this app and its host call.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    /** The JS side that receives native events. */
    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}
