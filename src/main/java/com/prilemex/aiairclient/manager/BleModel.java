/*
 * Connects React Native calls to the BLE layer and turns device replies into JavaScript events.
 * Most JS-facing methods start work through BlueToothManage and resolve their Promise right away;
 * getDevRssi resolves only when the search stops. Later results arrive through onBleConnectState,
 * onReceiveData and onFindDev, which emit the events onBleConnectState, onUpgradeDevProgress,
 * onDiscoverDevice or onReceiveData. Binding is a chain: connection status 3 enables notifications
 * and requests a random value (0x21), the 0xA1 reply is encrypted and sent back as 0x22, and the
 * 0xA2 reply reports the result. Firmware upgrade is a second chain, driven by acks 0x91 and 0x92,
 * that uses the static transfer state in BleData.
 */
package com.prilemex.aiairclient.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.prilemex.aiairclient.MainApplication;
import com.prilemex.aiairclient.bluetooth.BlueToothCallback;
import com.prilemex.aiairclient.bluetooth.BlueToothManage;
import com.prilemex.aiairclient.bluetooth.SearchCallback;
import com.prilemex.aiairclient.bluetooth.SearchResult;
import com.prilemex.aiairclient.utils.AES;
import com.prilemex.aiairclient.utils.AppLog;
import com.prilemex.aiairclient.utils.ArrayUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor registers the instance as both search and connection callback of
 * BlueToothManage, so its callbacks receive scan results and device frames.
 */
public class BleModel implements SearchCallback, BlueToothCallback {

    // 设备的 AES 密钥
    private final byte[] AES_KEY = new byte[]{0x00,
            0x00, 0x00, 0x00,
            0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00,
            0x00, 0x00};


    private Context mContext;
    /**
     * Set by connectDevice and sent as the first byte of the 0x22 reply during binding.
     */
    private int connectType;
    /**
     * Notifications are switched on for this service and characteristic pair when the connection
     * reaches status 3.
     */
    public static final String READ_SID = "ffe0";
    public static final String READ_CID = "ffe4";

    /**
     * Every outgoing frame is written to this service and characteristic.
     */
    public static final String SEND_SID = "ffe5";
    public static final String SEND_CID = "ffe9";
    /**
     * Each reply command is the request with bit 0x80 set, e.g. 0x21 to 0xA1, 0x22 to 0xA2, 0x11
     * to 0x91 and 0x12 to 0x92.
     */
    private static final int CMD_GET_RANDOM_NUM = 0x21;
    private static final int CMD_ENCRYPT_RANDOM_RESULT = 0x22;
    private static final int CMD_UPGRADE_MODE_SWITCH = 0x11;
    private static final int CMD_UPGRADE_FIRMWARE = 0x12;
    private static final int CMD_GET_RANDOM_NUM_ACK = 0xA1;
    private static final int CMD_ENCRYPT_RANDOM_RESULT_ACK = 0xA2;
    private static final int CMD_UPGRADE_MODE_SWITCH_ACK = 0x91;
    private static final int CMD_UPGRADE_FIRMWARE_ACK = 0x92;
    private BlueToothManage mBlueToothManage;
    /**
     * Held from upgradeFirmware until the 0x91 ack, when it is decoded and handed to
     * BleData.initJob.
     */
    private String upgradePackBase64;
    /**
     * Target of every send, notification setup and disconnect; connectDevice updates it even when
     * the connection attempt returns false.
     */
    private String connDeviceId;
    private static final int SEARCH_TIME = 5 * 1000; // 5s 秒 搜索结束
    /**
     * Addresses requested by getDevRssi, each stored as both key and value; onFindDev reports only
     * devices found here.
     */
    private Map<String, String> filterMacs;
    /**
     * Pending getDevRssi call; onStopSearch resolves it once and then clears it.
     */
    private Promise devRssiPromise;

    private ReactContext reactContext;

    /**
     * releaseAll is called on the shared BlueToothManage before this instance registers itself as
     * the search and connection callback.
     */
    public BleModel(ReactContext reactContext) {
        this.reactContext = reactContext;
        mContext = MainApplication.getInstance();

        BlueToothManage.getInstance(mContext.getApplicationContext()).releaseAll();
        mBlueToothManage = BlueToothManage.getInstance(mContext.getApplicationContext());
        mBlueToothManage.setSearchCallback(this);
        mBlueToothManage.setBlueToothCallback(this);
        filterMacs = new HashMap<>();
    }


    /**
     * Resolves with one code and never rejects. Missing BLE support is checked before the adapter
     * state, so it takes precedence; otherwise the result is BLUETOOTH_OPEN_SUCCESS (0) or
     * BLUETOOTH_NOT_OPEN.
     */
    public void getBleStatus(final Promise promise) throws Exception {
        int data = RnStatesCode.BLUETOOTH_OPEN_SUCCESS;

        if (!mBlueToothManage.checkDev()) {
            AppLog.LOG_E("getBleStatus not support Ble！");
            data = RnStatesCode.BLUETOOTH_NOT_SUPPORT;
        } else if (!mBlueToothManage.isOpen()) {
            AppLog.LOG_E("getBleStatus ble is close！");
            data = RnStatesCode.BLUETOOTH_NOT_OPEN;
        }
        promise.resolve(data);

    }


    /**
     * Starts a scan for a comma-separated address list and keeps the Promise until the scan stops,
     * while matches are streamed as onDiscoverDevice events. The time argument goes straight to
     * searchDevices.
     */
    public void getDevRssi(String macs, int time, Promise promise) {
        if (TextUtils.isEmpty(macs)) {
            AppLog.LOG_E("getDevRssi macs is null！");
            promise.reject("getDevRssi", "getDevRssi macs is null！");
            return;
        }
        String[] macList = macs.split(",");
        // Reached for input such as ",", which String.split turns into an empty array because
        // trailing empty strings are dropped.
        if (macList.length <= 0) {
            AppLog.LOG_E("getDevRssi macs_ is err ," + Arrays.toString(macList));
            promise.reject("getDevRssi", "getDevRssi macs_ is err ！");
            return;
        }

        AppLog.LOG_I("getDevRssi macs_ -> " + Arrays.toString(macList));
        // Earlier filters are cleared, so only the latest call's addresses are reported. Entries
        // are not trimmed, so "A, B" stores " B" with its leading space.
        filterMacs.clear();
        for (String mac : macList) {
            filterMacs.put(mac, mac);
        }

        // Stored rather than resolved here; onStopSearch resolves it.
        devRssiPromise = promise;
        mBlueToothManage.searchDevices(time, null);

    }

    public void stopSearch() throws Exception {
        mBlueToothManage.stopSearch();
    }

    /**
     * Cancels the connection to the previous device when switching to another id, then starts a
     * new one. The Promise carries only the boolean from BlueToothManage.connectDevice; whether
     * binding succeeds arrives later as an onBleConnectState event.
     */
    public void connectDevice(String deviceId, int type, Promise promise) throws Exception {
        if (!TextUtils.equals(connDeviceId, deviceId)) {
            mBlueToothManage.cancelConnect(connDeviceId);
        }
        AppLog.LOG_D("connectDevice deviceId -> "+deviceId);
        boolean connect = mBlueToothManage.connectDevice(deviceId);
        AppLog.LOG_D("connectDevice connect -> "+connect);
        // Saved whatever the attempt returned, because the status callback and the handshake read
        // connDeviceId and connectType.
        connDeviceId = deviceId;
        connectType = type;
        promise.resolve(connect);

    }


    /**
     * Always resolves true; with no known device it does nothing else.
     */
    public void disConnected(final Promise promise) throws Exception {
        AppLog.LOG_D("disConnected this.connDeviceId - > "+this.connDeviceId);
        if (!TextUtils.isEmpty(connDeviceId)) {
            mBlueToothManage.closeConnected(connDeviceId);
        }
        promise.resolve(true);
    }

    /**
     * Frames an arbitrary command for the JS side; a null payload becomes empty, which gives a
     * 7-byte frame. Resolves with whether the write call succeeded, not with any device reply.
     * Replies to commands outside the handshake and upgrade set reach JS as onReceiveData events.
     */
    public void sendData(int cmd, byte[] data, Promise promise) throws Exception {
        if (data == null) {
            data = new byte[0];
        }
        byte[] sendBytes = BleData.prepareNormalSendData((byte) cmd, data);
        boolean isOk = sendData(sendBytes);
        AppLog.LOG_I("sendData isOk -> " + isOk);
        promise.resolve(isOk);

    }

    /**
     * Starts an upgrade by asking the device to switch mode (0x11) with an empty payload. The
     * image is decoded only when the 0x91 ack arrives, so a bad Base64 string surfaces as a
     * DEV_UPGRADE_STATE_ERROR event rather than a rejected Promise.
     */
    public void upgradeFirmware(String base64Pack, Promise promise) {
        upgradePackBase64 = base64Pack;
        boolean isOk = sendData(BleData.prepareNormalSendData((byte) CMD_UPGRADE_MODE_SWITCH, new byte[0]));

        // A failed write is reported twice: as an error event and by resolving false.
        if (!isOk) {
            WritableMap data = Arguments.createMap();
            data.putInt("state", RnStatesCode.DEV_UPGRADE_STATE_ERROR);
            sendEvent("onUpgradeDevProgress", data);
        }
        AppLog.LOG_I("upgradeFirmware isOk -> " + isOk);
        promise.resolve(isOk);
    }


    // ----------------------- 私有方法 -------------------


    private boolean sendData(byte[] data) {
        boolean isOk = mBlueToothManage.sendData(SEND_SID, SEND_CID, connDeviceId, data);
        AppLog.LOG_I("BLE onCharacteristicChanged  send data hex -> " + ArrayUtils.bytesToHex(data) + ", isOk -> " + isOk);
        return isOk;
    }


    /**
     * 蓝牙连接状态
     */
    @Override
    public void onBleConnectState(int status) {
        // Maps raw status numbers to RnStatesCode values; any status not listed keeps
        // BLE_CONNECT_ERROR and is still emitted.
        AppLog.LOG_I("onBleConnectState state -> " + status);
        WritableMap data = Arguments.createMap();
        int state = RnStatesCode.BLE_CONNECT_ERROR;
        switch (status) {
            // Status 3 starts the binding handshake instead of reporting a state. If the
            // random-value request is sent, it returns without an event and the outcome is emitted
            // later from onReceiveData. A failure to enable notifications or to send gives
            // BIND_ERROR.
            case 3:
                boolean isNotify = mBlueToothManage.setNotification(connDeviceId, READ_SID, READ_CID, true);
                if (isNotify) {
                    byte[] randomRequest = BleData.prepareNormalSendData((byte) CMD_GET_RANDOM_NUM, new byte[0]);
                    boolean isDone = sendData(randomRequest);
                    if (isDone) {
                        return;
                    } else {
                        state = RnStatesCode.BIND_ERROR;
                    }
                } else {
                    state = RnStatesCode.BIND_ERROR;
                }
                break;
            case 4:
                state = RnStatesCode.BLE_DISCONNECTED;
                mBlueToothManage.clearThreadHashMap();
                break;
            case 11:
                state = RnStatesCode.NOT_FOUND_DEVICE;
                break;
            case 12:
                state = RnStatesCode.BLE_OFF;
                break;
            case 13:
                state = RnStatesCode.BLE_ON;
                break;
        }
        data.putInt("state", state);
        sendEvent("onBleConnectState", data);

    }


    /**
     * Emits through RCTDeviceEventEmitter; with no ReactContext the event is dropped and only a
     * warning is logged.
     */
    private void sendEvent(String eventName, @Nullable WritableMap map) {
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, map);
        } else {
            AppLog.LOG_W("sendEvent reactContext is null！");
        }
    }

    /**
     * 蓝牙读取数据
     */
    @Override
    public void onReceiveData(int cmd, byte[] data) {
        // The payload starts with a 2-byte result code read with Byte2Int. A payload shorter than
        // 2 bytes throws here and is only logged by the outer catch, so no event is sent.
        try {
            byte[] code = new byte[2];
            System.arraycopy(data, 0, code, 0, code.length);
            String codeStr = ArrayUtils.bytesToHex(code);
            AppLog.LOG_I("onReceiveData code -> " + codeStr);
            int codeInt = ArrayUtils.Byte2Int(code);
            WritableMap resultData = Arguments.createMap();
            switch (cmd) {
                case CMD_GET_RANDOM_NUM_ACK: // 获取设备随机数据
                    // 0x1202 is reported as BIND_SUCCESS straight away, and the encryption step is
                    // skipped.
                    if (codeInt == 0x1202) {
                        resultData = Arguments.createMap();
                        resultData.putInt("state", RnStatesCode.BIND_SUCCESS);
                        sendEvent("onBleConnectState", resultData);
                        return;
                    }
                    // 0x1205 reports DEVICE_OFF_LINE and also cancels the connection.
                    if (codeInt == 0x1205) {
                        resultData = Arguments.createMap();
                        resultData.putInt("state", RnStatesCode.DEVICE_OFF_LINE);
                        sendEvent("onBleConnectState", resultData);
                        mBlueToothManage.cancelConnect(connDeviceId);
                        return;
                    }
                    if (codeInt != 0x00) {
                        resultData.putInt("state", RnStatesCode.BIND_ERROR);
                        sendEvent("onBleConnectState", resultData);
                        return;
                    }
                    try {
                        // The random value is everything after the 2 code bytes.
                        byte[] randomBytes = new byte[data.length - 2];
                        System.arraycopy(data, 2, randomBytes, 0, randomBytes.length);
                        byte[] encRandomBytes = AES.Encrypt(randomBytes, AES_KEY);
                        AppLog.LOG_I("onReceiveData encRandom hex -> " + ArrayUtils.bytesToHex(encRandomBytes));
                        // The reply payload is 1 connection-type byte, then room for 16 encrypted
                        // bytes. A shorter result leaves trailing zero bytes; a longer one makes
                        // arraycopy throw, which the catch turns into BIND_ERROR.
                        byte[] newEncRandomBytes = new byte[17];
                        newEncRandomBytes[0] = (byte) connectType; // 连接类型
                        System.arraycopy(encRandomBytes, 0, newEncRandomBytes, 1, encRandomBytes.length);
                        AppLog.LOG_I("onReceiveData newEncData hex -> " + ArrayUtils.bytesToHex(newEncRandomBytes));
                        // When this write succeeds nothing is emitted; the device's 0xA2 reply
                        // decides between BIND_SUCCESS and BIND_ERROR.
                        boolean isOk = sendData(BleData.prepareNormalSendData((byte) CMD_ENCRYPT_RANDOM_RESULT, newEncRandomBytes));
                        if (!isOk) {
                            resultData.putInt("state", RnStatesCode.BIND_ERROR);
                            sendEvent("onBleConnectState", resultData);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultData.putInt("state", RnStatesCode.BIND_ERROR);
                        sendEvent("onBleConnectState", resultData);
                    }
                    break;
                case CMD_ENCRYPT_RANDOM_RESULT_ACK: //设备随机数据随机数参考比对
                    if (codeInt != 0x00) {
                        resultData.putInt("state", RnStatesCode.BIND_ERROR);
                        sendEvent("onBleConnectState", resultData);
                        return;
                    }
                    resultData.putInt("state", RnStatesCode.BIND_SUCCESS);
                    sendEvent("onBleConnectState", resultData);
                    break;

                case CMD_UPGRADE_MODE_SWITCH_ACK:
                    if (codeInt != 0x00) {
                        resultData.putInt("state", RnStatesCode.DEV_UPGRADE_STATE_ERROR);
                        sendEvent("onUpgradeDevProgress", resultData);
                        return;
                    }
                    try {
                        // READY is emitted before decoding, so a decode or framing failure is
                        // followed by an ERROR event.
                        resultData = Arguments.createMap();
                        resultData.putInt("state", RnStatesCode.DEV_UPGRADE_STATE_READY);
                        sendEvent("onUpgradeDevProgress", resultData);

                        // Clearing BleData first sets packNum to 0, so the chunk sequence starts
                        // from the beginning even if an earlier transfer stopped midway.
                        BleData.reset();
                        byte[] upgradePackByte = Base64.decode(upgradePackBase64, Base64.NO_WRAP);
                        AppLog.LOG_I("onReceiveData otaUpgrade packArray.length -> " + upgradePackByte.length);
                        // The header frame does not advance packNum, so the first 0x92 ack
                        // triggers chunk 0.
                        byte[] arrayData = BleData.initJob((byte) CMD_UPGRADE_FIRMWARE, upgradePackByte);
                        boolean isOk = sendData(arrayData);
                        if (!isOk) {
                            resultData = Arguments.createMap();
                            resultData.putInt("state", RnStatesCode.DEV_UPGRADE_STATE_ERROR);
                            sendEvent("onUpgradeDevProgress", resultData);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultData = Arguments.createMap();
                        resultData.putInt("state", RnStatesCode.DEV_UPGRADE_STATE_ERROR);
                        sendEvent("onUpgradeDevProgress", resultData);

                    }
                    break;
                case CMD_UPGRADE_FIRMWARE_ACK:
                    if (codeInt != 0x00) {
                        resultData.putInt("state", RnStatesCode.DEV_UPGRADE_STATE_ERROR);
                        sendEvent("onUpgradeDevProgress", resultData);
                        return;
                    }

                    try {
                        byte[] packNumByte = new byte[2];
                        // Ack layout: 2 code bytes, a flag byte at index 2 that goes to
                        // checkNextPack, and a 2-byte chunk number at indexes 3 to 4 that is only
                        // logged. An ack shorter than 5 bytes throws here; it is reported as an
                        // error and the transfer state is reset.
                        System.arraycopy(data, 3, packNumByte, 0, 2);
                        AppLog.LOG_I("onReceiveData retPackNum -> " + ArrayUtils.Byte2Int(packNumByte));
                        // The next chunk is chosen by the static BleData.packNum, not by the
                        // number in the ack.
                        byte[] sendPack = BleData.checkNextPack(data[2], BleData.packNum);
                        if (sendPack != null) {

                            boolean isOk = sendData(sendPack);
                            if (!isOk) {
                                resultData.putInt("state", RnStatesCode.DEV_UPGRADE_STATE_ERROR);
                                sendEvent("onUpgradeDevProgress", resultData);
                                return;
                            }
                            AppLog.LOG_I("onReceiveData Send: " + ArrayUtils.bytesToHex(sendPack));
                            // Advanced only after a successful write. With packTotal 5, progress
                            // after chunk 0 is (1/5)*100 = 20 and after the last chunk 100. The
                            // ack after that makes checkNextPack return null, and FINISH is
                            // emitted.
                            BleData.packNum++;
                            int progress = (int) (((float) BleData.packNum / (float) BleData.packTotal) * 100);
                            resultData = Arguments.createMap();
                            resultData.putInt("state", RnStatesCode.DEV_UPGRADE_STATE_UPDING);
                            resultData.putInt("progress", progress);
                            sendEvent("onUpgradeDevProgress", resultData);

                        } else {
                            resultData = Arguments.createMap();
                            resultData.putInt("state", RnStatesCode.DEV_UPGRADE_STATE_FINISH);
                            resultData.putInt("progress", 100);
                            sendEvent("onUpgradeDevProgress", resultData);
                            BleData.reset();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultData = Arguments.createMap();
                        resultData.putInt("state", RnStatesCode.DEV_UPGRADE_STATE_ERROR);
                        sendEvent("onUpgradeDevProgress", resultData);
                        BleData.reset();
                    }
                    break;
                default:
                    // Any other command is forwarded raw to JS with its number and full payload,
                    // including the 2 code bytes.
                    resultData = Arguments.createMap();
                    resultData.putInt("cmd", cmd);
                    resultData.putArray("value", ArrayUtils.bytesToWritableArray(data));
                    sendEvent("onReceiveData", resultData);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("onReceiveData e -> " + e.toString());
        }

    }

    /**
     * Write completions are ignored; success is taken from the return value of each send.
     */
    @Override
    public void onWriteData(int status, String uuid) {

    }

    /**
     * Read completions are ignored; device data is handled only through onReceiveData.
     */
    @Override
    public void onReadData(int status, String uuid, byte[] data) {

    }


    // ------------------ 搜索回调 --------------------

    @Override
    public void onFindDev(SearchResult searchResult) {
        // Emits onDiscoverDevice only for addresses present in filterMacs, using exact string
        // equality on getAddress. With an empty filter, as before any getDevRssi call, nothing is
        // reported.
        AppLog.LOG_I("onFindDev result.address -> " + searchResult.getDevice().getAddress());
        AppLog.LOG_I("onFindDev filterMacs -> " + filterMacs.toString());

        String filterKey = filterMacs.get(searchResult.getDevice().getAddress());

        if (!TextUtils.isEmpty(filterKey)) {
            WritableMap data = Arguments.createMap();
            data.putString("mac", searchResult.getDevice().getAddress());
            data.putInt("rssi", searchResult.getRssi());
            sendEvent("onDiscoverDevice", data);
        }
    }

    @Override
    public void onStartSearch() {

    }

    @Override
    public void onStopSearch(List<SearchResult> mDevices) {
        // Resolves the pending getDevRssi Promise with true however many devices matched, then
        // clears it so a later stop does not resolve it twice.
        if (devRssiPromise != null) {
            devRssiPromise.resolve(true);
            devRssiPromise = null;
        }
    }
}
