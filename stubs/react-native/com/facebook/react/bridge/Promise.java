/*
 * Stand-in for React Native's Java bridge, which can't be had here (see README): only the members
 * that this app and its host call.
 */
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);
}
