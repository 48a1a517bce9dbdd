/*
 * Stand-in for React Native's Java bridge, which can't be had here (see README): only the members
 * that this app and its host call.
 */
package com.facebook.react.bridge;

public class ReadableArray extends java.util.ArrayList<Object> {

    public int getInt(int index) {
        return ((Number) get(index)).intValue();
    }
}
