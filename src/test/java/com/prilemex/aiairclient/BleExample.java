/*
 * Walks through the module's calls in the order an app makes them, with printing on so that each
 * promise result and event appears on stdout. After each call the main looper is drained, so
 * posted work has run before the next step, the scan timer included.
 */
package com.prilemex.aiairclient;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.prilemex.aiairclient.device.AirPurifierStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Base64;

/**
 * The start (README): calls the module as JS would, against the air-purifier stand-in, and prints
 * each result and event. Run with mvn -q test -Dtest=BleExample.
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {

    @Test
    public void run() {
        String mac = "AA:BB:CC:DD:EE:01";
        // Turns on Bluetooth in Robolectric's adapter, so that the status reads as on and a scan
        // can start.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Registers a device at mac with RSSI -52 and APP_KEY, the key a connect needs in order to
        // bind.
        new AirPurifierStandIn(mac, -52, AirPurifierStandIn.APP_KEY);
        JsSide js = new JsSide(true);

        js.module.getBleStatus(js.answer("getBleStatus"));
        // Two comma-separated addresses; only mac is registered. Advancing 2000 ms lets the scan
        // timer fire and settle the call.
        js.module.getDevRssi(mac + ",11:22:33:44:55:66", 2000, js.answer("getDevRssi"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        js.module.connectDevice(mac, 1, js.answer("connectDevice"));
        shadowOf(Looper.getMainLooper()).idle();

        WritableArray bytes = Arguments.createArray();
        bytes.pushInt(1);
        js.module.sendData(0x30, bytes, js.answer("sendData"));
        shadowOf(Looper.getMainLooper()).idle();

        // 3000 bytes of varied data. At the 236 bytes per chunk that BleDataTest shows, this makes
        // 13 chunks.
        byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31);
        }
        // The image goes in as Base64, the form in which JS passes it.
        js.module.upgradeFirmware(Base64.getEncoder().encodeToString(image), js.answer("upgradeFirmware"));
        shadowOf(Looper.getMainLooper()).idle();

        js.module.disConnected(js.answer("disConnected"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
