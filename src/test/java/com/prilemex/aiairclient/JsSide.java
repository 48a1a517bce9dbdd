/*
 * Plays the JavaScript side of the bridge for tests. It builds a React context whose device-event
 * emitter is this object, takes BleModule from MainApplication's host as React Native would, and
 * records every emitted event. names and events are parallel lists: index i of one belongs with
 * index i of the other. Answer records how each promise settled.
 */
package com.prilemex.aiairclient;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.prilemex.aiairclient.manager.BleModule;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's part: creates the app's modules as React Native does and plays the JS side, keeping
 * (and, when asked, printing) each event and promise result.
 */
public class JsSide implements DeviceEventManagerModule.RCTDeviceEventEmitter {

    public final List<String> names = new ArrayList<>();
    public final List<Map<?, ?>> events = new ArrayList<>();
    public final BleModule module;
    private final boolean print;

    public JsSide(boolean print) {
        this.print = print;
        ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Events sent through this context's device-event emitter arrive at emit below.
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, this);
        // Takes the first package and its first module; MainApplication lists only BlePackage,
        // which creates only BleModule.
        module = (BleModule) app.getReactNativeHost().getPackages().get(0).createNativeModules(context).get(0);
    }

    @Override
    public void emit(String eventName, Object data) {
        names.add(eventName);
        // Assumes every payload is a map; states() reads its "state" key.
        events.add((Map<?, ?>) data);
        if (print) {
            System.out.println("event " + eventName + " " + data);
        }
    }

    /** The "state" of each event of that name, in order. */
    public List<Object> states(String eventName) {
        List<Object> states = new ArrayList<>();
        // For names onBleConnectState, onReceiveData, onBleConnectState with states 0 and -3, this
        // gives [0, -3].
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(eventName)) {
                states.add(events.get(i).get("state"));
            }
        }
        return states;
    }

    public Answer answer(String call) {
        return new Answer(call);
    }

    /** A promise that keeps what it was settled with. */
    public class Answer implements Promise {
        private final String call;
        /**
         * Stays null until resolve runs, which lets a test assert that a call is still pending.
         */
        public Object value;
        /**
         * Only the message is kept; the rejection code is dropped.
         */
        public String error;

        Answer(String call) {
            this.call = call;
        }

        @Override
        public void resolve(Object value) {
            this.value = value;
            if (print) {
                System.out.println(call + " resolved " + value);
            }
        }

        @Override
        public void reject(String code, String message) {
            error = message;
            if (print) {
                System.out.println(call + " rejected " + message);
            }
        }
    }
}
