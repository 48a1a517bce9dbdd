/*
 * Integer codes sent to the JS side in the state field of events and as Promise results. Values
 * repeat across groups: 0 is BLUETOOTH_OPEN_SUCCESS, BIND_SUCCESS and DEV_UPGRADE_STATE_READY, so
 * read each code together with the event or call that carried it.
 */
package com.prilemex.aiairclient.manager;

public class RnStatesCode {
    // -------------------- 蓝牙状态错误 begin ---------
    public static final int BLUETOOTH_OPEN_SUCCESS = 0;                             // 检测蓝牙被打开
    public static final int BLUETOOTH_NOT_SUPPORT = 1;                               // 设备不支持蓝牙
    public static final int BLUETOOTH_NOT_OPEN = 2;                                 // 设备蓝牙未打开
    public static final int BIND_ERROR = -1;                                        // 绑定错误失败
    public static final int BIND_SUCCESS = 0;                                       // 绑定成功返回
    public static final int BLE_CONNECT_ERROR = -2;                                 // 蓝牙连接错误
    public static final int BLE_DISCONNECTED = -3;                                  // 蓝牙连接断开
    /**
     * These are sent in onBleConnectState events for connection statuses 11, 13 and 12 and for the
     * 0x1205 reply code.
     */
    public static final int NOT_FOUND_DEVICE = -4;
    public static final int BLE_OFF = -5;
    public static final int BLE_ON = -6;
    public static final int DEVICE_OFF_LINE = -7;
    // ----------------------------------- 升级的状态 ----------------------------
    public static final int DEV_UPGRADE_STATE_READY = 0;    // 升级信息接收成功 准备升级
    public static final int DEV_UPGRADE_STATE_UPDING = 1;   // 升级中
    public static final int DEV_UPGRADE_STATE_FINISH = 2;    // 升级成功完成
    public static final int DEV_UPGRADE_STATE_ERROR = 3;    // 升级出错
}
