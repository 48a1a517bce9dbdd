package com.prilemex.aiairclient.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a search, with its signal strength.
 */
public class SearchResult {

    private final BluetoothDevice device;
    /**
     * In dBm as the scan reported it, such as -52; each sighting makes a new result.
     */
    private final int rssi;

    public SearchResult(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}
