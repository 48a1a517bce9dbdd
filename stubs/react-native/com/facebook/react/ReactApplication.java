/*
 * Stand-in for React Native's Java bridge, which can't be had here (see README): only the members
 * that this app and its host call.
 */
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
