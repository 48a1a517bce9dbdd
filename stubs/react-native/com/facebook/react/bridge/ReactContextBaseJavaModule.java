/*
 * Stand-in for React Native's Java bridge, which can't be had here (see README): only the members
 * that this app and its host call.
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
