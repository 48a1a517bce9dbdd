/*
 * Stand-in for the air purifier, a device (see README): advertises at one address and answers the
 * app's frames on Robolectric's Bluetooth shadows, for the tests and the example.
 */
package com.prilemex.aiairclient.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class AirPurifierStandIn {

    /** A copy of BleModel's key. */
    public static final byte[] APP_KEY = new byte[16];

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String address;
    private final byte[] key;
    /** The status sent with the random: 0, or a device code such as 0x1202 or 0x1205. */
    public int randomStatus;
    private byte[] random;
    private int imageSize;
    private byte[] imageHash;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    public AirPurifierStandIn(String address, int rssi, byte[] key) {
        this.address = address;
        this.key = key;
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0L));
        shadowOf(device).setGattConnectionInterceptor(this::open);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private void open(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService readService = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("ffe4"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        readService.addCharacteristic(notify);
        BluetoothGattService writeService = new BluetoothGattService(uuid("ffe5"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeService.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffe9"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(readService);
        shadow.addDiscoverableService(writeService);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        // Sees each write, then answers it later with a notification, as a device does.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] answer = answer(c.getValue());
                if (answer == null) {
                    return;
                }
                main.post(() -> {
                    notify.setValue(answer);
                    app.onCharacteristicChanged(g, notify, answer);
                });
            }
        });
        main.post(() -> shadow.notifyConnection(address));
    }

    /** The reply to a frame; null, as no reply, for a frame that is not whole. */
    private byte[] answer(byte[] frame) {
        if (frame[0] != 0x5A || frame[1] != (byte) 0xA5 || ((frame[2] & 0xff) << 8 | (frame[3] & 0xff)) != frame.length - 4
                || ((frame[4] & 0xff) << 8 | (frame[5] & 0xff)) != (sum(frame) & 0xffff)) {
            return null;
        }
        int cmd = frame[6] & 0xff;
        byte[] data = Arrays.copyOfRange(frame, 7, frame.length);
        try {
            switch (cmd) {
                case 0x21:
                    random = new byte[16];
                    new SecureRandom().nextBytes(random);
                    return reply(cmd, randomStatus, random);
                case 0x22:
                    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                    boolean bound = Arrays.equals(cipher.doFinal(random), Arrays.copyOfRange(data, 1, data.length));
                    return reply(cmd, bound ? 0 : 0x10, new byte[0]);
                case 0x11:
                    return reply(cmd, 0, new byte[0]);
                case 0x12:
                    if (data[0] == 0) {
                        imageSize = (data[3] & 0xff) | (data[4] & 0xff) << 8 | (data[5] & 0xff) << 16 | (data[6] & 0xff) << 24;
                        imageHash = Arrays.copyOfRange(data, 7, 39);
                        image.reset();
                        return reply(cmd, 0, new byte[]{1, 0, 0});
                    }
                    image.write(data, 3, data.length - 3);
                    if (data[0] == 1) {
                        return reply(cmd, 0, new byte[]{1, data[1], data[2]});
                    }
                    byte[] received = image.toByteArray();
                    boolean match = received.length == imageSize
                            && Arrays.equals(MessageDigest.getInstance("SHA-256").digest(received), imageHash);
                    return reply(cmd, match ? 0 : 0x20, new byte[]{2, data[1], data[2]});
                default:
                    return reply(cmd, 0, data);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A frame: 5A A5, length, checksum, cmd | 0x80, 2-byte status, body. */
    private static byte[] reply(int cmd, int status, byte[] body) {
        byte[] frame = new byte[9 + body.length];
        frame[6] = (byte) (cmd | 0x80);
        frame[7] = (byte) (status >> 8);
        frame[8] = (byte) status;
        System.arraycopy(body, 0, frame, 9, body.length);
        int sum = sum(frame);
        frame[0] = 0x5A;
        frame[1] = (byte) 0xA5;
        frame[2] = (byte) ((frame.length - 4) >> 8);
        frame[3] = (byte) (frame.length - 4);
        frame[4] = (byte) (sum >> 8);
        frame[5] = (byte) sum;
        return frame;
    }

    /** The byte sum of cmd and data. */
    private static int sum(byte[] frame) {
        int sum = 0;
        for (int i = 6; i < frame.length; i++) {
            sum += frame[i] & 0xff;
        }
        return sum;
    }
}
