/*
 * Stand-in for React Native's Java bridge, which can't be had here (see README): only the members
 * that this app and its host call.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {

    /**
     * Ignores the application, unlike React Native, which keeps it.
     */
    protected ReactNativeHost(Application application) {
    }

    /** The packages whose modules the host creates. */
    public abstract List<ReactPackage> getPackages();
}
