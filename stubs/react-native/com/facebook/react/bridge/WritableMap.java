/*
 * Stand-in for React Native's Java bridge, which can't be had here (see README): only the members
 * that this app and its host call.
 */
package com.facebook.react.bridge;

public class WritableMap extends java.util.HashMap<String, Object> {

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        put(key, value);
    }
}
