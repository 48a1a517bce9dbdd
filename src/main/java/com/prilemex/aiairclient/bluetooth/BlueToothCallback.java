package com.prilemex.aiairclient.bluetooth;

/**
 * Connection callbacks from BlueToothManage. onBleConnectState status: 3 services found, 4
 * disconnected, 11 not a device address, 12 Bluetooth off, 13 Bluetooth on.
 */
public interface BlueToothCallback {

    void onBleConnectState(int status);

    /** cmd is the frame's cmd byte; data the bytes after it. */
    void onReceiveData(int cmd, byte[] data);

    /**
     * status is the GATT status and uuid the characteristic's, given when the write or read
     * completes.
     */
    void onWriteData(int status, String uuid);

    void onReadData(int status, String uuid, byte[] data);
}
