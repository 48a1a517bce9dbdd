/*
 * Wraps the platform Bluetooth LE APIs for one application context. searchDevices starts a timed
 * scan that keeps results by address and reports them to SearchCallback; stopSearch, whether
 * called directly or by the timer, hands over the final list. connectDevice opens a GATT
 * connection whose callbacks run on a HandlerThread kept per address. A connect then requests a
 * larger MTU, discovers services and reports 3. setNotification and sendData look up
 * characteristics through mGattMap, so they need that discovery to have finished. Incoming
 * notifications must pass BleData's check and are split into a cmd byte and a payload before they
 * reach BlueToothCallback.
 */
package com.prilemex.aiairclient.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.prilemex.aiairclient.manager.BleData;
import com.prilemex.aiairclient.utils.AppLog;
import com.prilemex.aiairclient.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One per process: scans, connects over GATT (each device's callbacks on its own thread), and
 * reports to the registered SearchCallback and BlueToothCallback.
 */
public class BlueToothManage {

    /**
     * This is the Client Characteristic Configuration descriptor. Writing it is what makes the
     * peripheral send notifications; setCharacteristicNotification only switches local delivery.
     */
    private static final UUID CCCD = toUuid("2902");
    // A firmware chunk frame is BleData.MAX_PACK bytes; the ATT header takes 3.
    private static final int MTU = BleData.MAX_PACK + 3;

    private static BlueToothManage sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each address to its open GATT client. cancelConnect removes the entry, and so does a
     * disconnect. Once the entry is gone, getCharacteristic finds nothing and sendData and
     * setNotification return false.
     */
    private final Map<String, BluetoothGatt> mGattMap = new HashMap<>();
    /**
     * Threads outlive reconnects to the same address; only clearThreadHashMap ends them.
     */
    private final Map<String, HandlerThread> mThreadHashMap = new HashMap<>();
    /**
     * Keyed by address, so a device seen again replaces its entry with the newer RSSI while
     * keeping the order of first sighting.
     */
    private final Map<String, SearchResult> mSearchResults = new LinkedHashMap<>();
    /**
     * One Runnable instance, so that removeCallbacks can cancel exactly the timer that
     * searchDevices posted.
     */
    private final Runnable mStopSearchTask = this::stopSearch;
    /**
     * Non-null only while a scan runs; stopSearch uses it to tell whether there is anything to
     * stop.
     */
    private BluetoothLeScanner mScanner;
    private SearchCallback mSearchCallback;
    private BlueToothCallback mBlueToothCallback;

    /** Keeps one instance per application context. */
    public static synchronized BlueToothManage getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Any other application context builds a new manager, and that manager registers its own
        // receiver.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new BlueToothManage(appContext);
        }
        return sInstance;
    }

    private BlueToothManage(Context context) {
        mContext = context;
        // The receiver calls mBlueToothCallback without a check, so setBlueToothCallback must run
        // before the adapter changes state. The TURNING_ON and TURNING_OFF states report nothing.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ERROR is the default, so an intent without the extra matches neither branch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    mBlueToothCallback.onBleConnectState(12);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    mBlueToothCallback.onBleConnectState(13);
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        mSearchCallback = searchCallback;
    }

    public void setBlueToothCallback(BlueToothCallback blueToothCallback) {
        mBlueToothCallback = blueToothCallback;
    }

    /** The device's adapter; null without Bluetooth. */
    private BluetoothAdapter getAdapter() {
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean checkDev() {
        return getAdapter() != null;
    }

    public boolean isOpen() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Scans for timeMs, then stops; null filters find every device. */
    public void searchDevices(int timeMs, List<ScanFilter> filters) {
        // Results from an earlier search are dropped here. This call needs an adapter that is on,
        // and a SearchCallback already set.
        mSearchResults.clear();
        mScanner = getAdapter().getBluetoothLeScanner();
        mScanner.startScan(filters, new ScanSettings.Builder().build(), mScanCallback);
        mSearchCallback.onStartSearch();
        // The stop runs on the main looper timeMs later: 3000 means the scan stops 3 s after it
        // starts, unless stopSearch has already removed the timer.
        mMainHandler.postDelayed(mStopSearchTask, timeMs);
    }

    public void stopSearch() {
        // With no scan running, for example when releaseAll calls this, nothing happens and
        // onStopSearch is not called.
        if (mScanner == null) {
            return;
        }
        mMainHandler.removeCallbacks(mStopSearchTask);
        mScanner.stopScan(mScanCallback);
        mScanner = null;
        // The callback gets a copy, so a later search that clears mSearchResults does not change a
        // list it is already holding.
        mSearchCallback.onStopSearch(new ArrayList<>(mSearchResults.values()));
    }

    /** Starts a connection; an address that can't be a device reports 11 and gives false. */
    public boolean connectDevice(String address) {
        // The platform check wants six colon-separated hex pairs in upper case. "not-a-mac" fails
        // it, for example, and so does a lower-case address.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            AppLog.LOG_E("connectDevice bad address -> " + address);
            mBlueToothCallback.onBleConnectState(11);
            return false;
        }
        // Closing any earlier client for this address first keeps two GATT clients from being open
        // to the same device.
        cancelConnect(address);
        HandlerThread thread = mThreadHashMap.get(address);
        if (thread == null) {
            thread = new HandlerThread("ble-" + address);
            thread.start();
            mThreadHashMap.put(address, thread);
        }
        BluetoothDevice device = getAdapter().getRemoteDevice(address);
        // autoConnect false asks for a direct connection. The Handler puts every callback for this
        // device on its own thread, not on the main thread.
        mGattMap.put(address, device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE,
                BluetoothDevice.PHY_LE_1M_MASK, new Handler(thread.getLooper())));
        return true;
    }

    /** Disconnects; the disconnection is reported as 4. */
    public void closeConnected(String address) {
        // This only starts the disconnect. The entry stays in mGattMap until
        // onConnectionStateChange closes and removes it. An unknown address does nothing.
        BluetoothGatt gatt = mGattMap.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Drops a pending or made connection without a report. */
    public void cancelConnect(String address) {
        // The entry is removed before close, so the map never holds a closed client.
        BluetoothGatt gatt = mGattMap.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    public void clearThreadHashMap() {
        for (HandlerThread thread : mThreadHashMap.values()) {
            // quitSafely lets callbacks already queued on each thread finish before its looper
            // stops.
            thread.quitSafely();
        }
        mThreadHashMap.clear();
    }

    public void releaseAll() {
        stopSearch();
        // The keys are copied because cancelConnect removes entries while the loop runs.
        for (String address : new ArrayList<>(mGattMap.keySet())) {
            cancelConnect(address);
        }
        clearThreadHashMap();
    }

    public boolean setNotification(String address, String sid, String cid, boolean enable) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(address, sid, cid);
        BluetoothGatt gatt = mGattMap.get(address);
        // If characteristic is non-null, gatt is too, because getCharacteristic found it through
        // the same map entry.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // true only means the descriptor write was queued; the device's answer comes later.
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * The address is the third argument here, unlike setNotification. true means the write
     * started; its outcome reaches onWriteData through onCharacteristicWrite.
     */
    public boolean sendData(String sid, String cid, String address, byte[] data) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(address, sid, cid);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        return mGattMap.get(address).writeCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic getCharacteristic(String address, String sid, String cid) {
        BluetoothGatt gatt = mGattMap.get(address);
        // getService finds nothing until service discovery has finished, that is, until state 3
        // has been reported.
        BluetoothGattService service = gatt == null ? null : gatt.getService(toUuid(sid));
        if (service == null) {
            AppLog.LOG_E("getCharacteristic no device or service -> " + address + ", " + sid);
            return null;
        }
        return service.getCharacteristic(toUuid(cid));
    }

    /** A short UUID such as "ffe0" stands for 0000ffe0-0000-1000-8000-00805f9b34fb. */
    private static UUID toUuid(String uuid) {
        // Only exactly four characters count as a short form; any other string must already be a
        // full UUID, or fromString throws.
        return UUID.fromString(uuid.length() == 4 ? "0000" + uuid + "-0000-1000-8000-00805f9b34fb" : uuid);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Every scan hit, repeats included, goes to onFindDev; the map keeps only the latest
            // one per address.
            SearchResult searchResult = new SearchResult(result.getDevice(), result.getRssi());
            mSearchResults.put(result.getDevice().getAddress(), searchResult);
            mSearchCallback.onFindDev(searchResult);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            AppLog.LOG_I("onConnectionStateChange status -> " + status + ", newState -> " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A frame of MAX_PACK bytes fits one write only after the MTU is raised, so
                // discovery waits for onMtuChanged.
                gatt.requestMtu(MTU);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // This runs for any transition to disconnected, failed connection attempts
                // included, because status is not checked; each one reports 4.
                gatt.close();
                mGattMap.remove(gatt.getDevice().getAddress());
                mBlueToothCallback.onBleConnectState(4);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Discovery runs even when the MTU request fails, because status is ignored.
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery reports nothing, so the caller never sees 3.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBlueToothCallback.onBleConnectState(3);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (!BleData.checkDataComplete(value)) {
                AppLog.LOG_W("onCharacteristicChanged dropped -> " + Arrays.toString(value));
                return;
            }
            // The cmd is byte 6 and the payload is everything after it; a 9-byte frame, for
            // example, yields a cmd and 2 data bytes.
            mBlueToothCallback.onReceiveData(ArrayUtils.Byte2Int(value[6]), Arrays.copyOfRange(value, 7, value.length));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The UUID is given in its full lower-case string form.
            mBlueToothCallback.onWriteData(status, characteristic.getUuid().toString());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mBlueToothCallback.onReadData(status, characteristic.getUuid().toString(), characteristic.getValue());
        }
    };
}
