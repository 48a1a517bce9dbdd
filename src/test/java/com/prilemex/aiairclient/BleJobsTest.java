/*
 * Drives each BLE job through the module built from MainApplication's package, checking promise
 * values and the events JS receives. setUp turns the Robolectric adapter on and registers an
 * AirPurifierStandIn at MAC with RSSI -52 and APP_KEY, so a scan finds it and a connect binds.
 * Posted work runs only when a test idles the main looper. A test can therefore look before and
 * after a scan timer fires.
 */
package com.prilemex.aiairclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.prilemex.aiairclient.device.AirPurifierStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** Each job as JS calls it, through the module that MainApplication's packages create. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {

    /**
     * Upper case, as checkBluetoothAddress requires.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private AirPurifierStandIn device;
    private JsSide js;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        device = new AirPurifierStandIn(MAC, -52, AirPurifierStandIn.APP_KEY);
        // Quiet mode: events and results are recorded but not printed.
        js = new JsSide(false);
    }

    private static void idle() {
        // Runs main-looper tasks that are already due; delayed ones, such as the scan timer, also
        // need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Connects with type 1 and returns the promise so the caller can check how it settled.
     */
    private JsSide.Answer connect(String mac) {
        JsSide.Answer answer = js.answer("connectDevice");
        js.module.connectDevice(mac, 1, answer);
        idle();
        return answer;
    }

    @Test
    public void getBleStatusTellsOnOffAndNoBluetooth() {
        JsSide.Answer on = js.answer("getBleStatus");
        js.module.getBleStatus(on);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        JsSide.Answer off = js.answer("getBleStatus");
        js.module.getBleStatus(off);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        JsSide.Answer none = js.answer("getBleStatus");
        // After support is switched off, a fresh JsSide brings a fresh module and BleModel.
        new JsSide(false).module.getBleStatus(none);
        assertEquals(Arrays.asList(0, 2, 1), Arrays.asList(on.value, off.value, none.value));
    }

    @Test
    public void getDevRssiReportsListedDevicesAndResolvesWhenTheScanStops() {
        JsSide.Answer answer = js.answer("getDevRssi");
        js.module.getDevRssi(MAC + ",11:22:33:44:55:66", 3000, answer);
        idle();
        // Only MAC is registered, so the second address produces no event.
        assertEquals(Arrays.asList("onDiscoverDevice"), js.names);
        assertEquals(MAC, js.events.get(0).get("mac"));
        assertEquals(-52, js.events.get(0).get("rssi"));
        // The device has been found but the promise stays open until the 3000 ms timer fires.
        assertNull(answer.value);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(true, answer.value);

        JsSide.Answer empty = js.answer("getDevRssi");
        // An empty address list is rejected.
        js.module.getDevRssi("", 3000, empty);
        assertNotNull(empty.error);
    }

    @Test
    public void stopSearchEndsTheScanEarly() {
        JsSide.Answer answer = js.answer("getDevRssi");
        js.module.getDevRssi(MAC, 60000, answer);
        js.module.stopSearch();
        assertEquals(true, answer.value);
    }

    @Test
    public void connectDeviceBinds() {
        assertEquals(true, connect(MAC).value);
        assertEquals(Arrays.asList(0), js.states("onBleConnectState"));
    }

    @Test
    public void connectDeviceGivesBindErrorsAndDeviceCodes() {
        // Registers MAC again, this time with a key other than APP_KEY, so the first connect fails
        // to bind.
        device = new AirPurifierStandIn(MAC, -52, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        connect(MAC);
        assertEquals(false, connect("not-a-mac").value);
        device.randomStatus = 0x1202;
        connect(MAC);
        device.randomStatus = 0x1205;
        connect(MAC);
        JsSide.Answer send = js.answer("sendData");
        js.module.sendData(0x30, Arguments.createArray(), send);
        // The wrong key gives -1, "not-a-mac" gives -4 (and resolves false), randomStatus 0x1202
        // gives 0 and 0x1205 gives -7; sendData then resolves false.
        assertEquals(Arrays.asList(-1, -4, 0, -7), js.states("onBleConnectState"));
        assertEquals(false, send.value);
    }

    @Test
    public void sendDataWritesAFrameAndTheReplyReachesJs() {
        connect(MAC);
        WritableArray bytes = Arguments.createArray();
        bytes.pushInt(1);
        bytes.pushInt(255);
        JsSide.Answer answer = js.answer("sendData");
        js.module.sendData(0x30, bytes, answer);
        idle();
        assertEquals(true, answer.value);
        // lastIndexOf takes the newest reply, after the events that the connect produced.
        Map<?, ?> reply = js.events.get(js.names.lastIndexOf("onReceiveData"));
        assertEquals(0xB0, reply.get("cmd"));
        // The reply carries cmd 0xB0 and the values 0, 0, 1, 255 as unsigned numbers.
        assertEquals(Arrays.asList(0, 0, 1, 255), reply.get("value"));
    }

    @Test
    public void upgradeFirmwareSendsTheImageInChunks() {
        connect(MAC);
        byte[] image = new byte[600];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        JsSide.Answer answer = js.answer("upgradeFirmware");
        js.module.upgradeFirmware(Base64.getEncoder().encodeToString(image), answer);
        idle();
        assertEquals(true, answer.value);
        assertEquals(Arrays.asList(0, 1, 1, 1, 2), js.states("onUpgradeDevProgress"));
        // The last four events are the three chunk reports and the final one.
        List<Map<?, ?>> progress = js.events.subList(js.names.size() - 4, js.names.size());
        assertEquals(Arrays.asList(33, 66, 100, 100), Arrays.asList(progress.get(0).get("progress"),
                progress.get(1).get("progress"), progress.get(2).get("progress"), progress.get(3).get("progress")));
    }

    @Test
    public void upgradeFirmwareWithoutADeviceFails() {
        JsSide.Answer answer = js.answer("upgradeFirmware");
        js.module.upgradeFirmware("AAAA", answer);
        assertEquals(false, answer.value);
        assertEquals(Arrays.asList(3), js.states("onUpgradeDevProgress"));
    }

    @Test
    public void disConnectedDropsTheConnection() {
        connect(MAC);
        JsSide.Answer answer = js.answer("disConnected");
        js.module.disConnected(answer);
        idle();
        assertEquals(true, answer.value);
        // After the bind's 0, the disconnect reaches JS as -3.
        assertEquals(Arrays.asList(0, -3), js.states("onBleConnectState"));
    }

    @Test
    public void bluetoothTurnedOffAndOnIsReported() {
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            idle();
        }
        assertEquals(Arrays.asList(-5, -6), js.states("onBleConnectState"));
    }
}
