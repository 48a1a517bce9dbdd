/*
 * Stand-in for React Native's Java bridge, which can't be had here (see README): only the members
 * that this app and its host call.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    private final Map<Class<?>, Object> jsModules = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    /** The host registers the JS side of a module here. */
    public <T> void setJSModule(Class<T> moduleInterface, T module) {
        jsModules.put(moduleInterface, module);
    }

    /**
     * Unregistered gives null; React Native builds a proxy.
     */
    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(jsModules.get(moduleInterface));
    }
}
