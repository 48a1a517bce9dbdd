/*
 * Builds and checks the framed packets exchanged with the device over BLE, and holds the chunking
 * state of one firmware transfer in static fields. Every outgoing frame is laid out as 5A A5, a
 * 2-byte length, a 2-byte checksum, one command byte, then the payload. The length counts the
 * command, checksum and payload bytes, and the checksum sums the command and payload. For a
 * transfer, initJob must run first: it stores the image, computes the chunk count and the
 * last-chunk size, and returns the header frame. checkNextPack then reads that state to cut each
 * numbered chunk, and reset clears it between transfers.
 */
package com.prilemex.aiairclient.manager;

import android.util.Log;

import com.prilemex.aiairclient.utils.AppLog;
import com.prilemex.aiairclient.utils.ArrayUtils;

public class BleData {

    private static final String LOG_TAG = "BleData";

    /**
     * Upper bound for one whole frame: a full chunk of MAX_PACK - API_HEAD_LENGTH = 236 data
     * bytes, plus 7 frame-header bytes and 3 chunk-header bytes, gives exactly 246.
     */
    public static final int MAX_PACK = 246; // 发送字节Byte 数目
    /**
     * Command byte placed in every chunk frame of the current transfer, set by initJob.
     */
    public static byte packCmd;
    /**
     * Whole firmware image; chunks are copied out of it by offset, never out of a separate buffer.
     */
    public static byte[] packData;
    /**
     * Number of chunks the image is split into, counting a partial last chunk.
     */
    public static int packTotal;
    /**
     * Number of data bytes in the last chunk, from 1 up to a full 236.
     */
    public static int endPkgLen;
    /**
     * Index of the next chunk to send; nothing in this class advances it except reset, so the
     * caller must increment it after each successful send.
     */
    public static int packNum;
    /**
     * Bytes of each chunk frame that are not image data: 2 start, 2 length, 2 checksum, 1 command,
     * 1 marker and 2 chunk number.
     */
    public static int API_HEAD_LENGTH = 10;

    /**
     * Clears all transfer state; packNum goes back to 0, so the next initJob starts again at chunk
     * 0.
     */
    public static void reset(){
        packCmd = 0;
        packData = null;
        packTotal = 0;
        endPkgLen = 0;
        packNum = 0;
    }

    /**
     * Wraps data in one frame. Example: cmd 0x11 with an empty payload gives a 7-byte frame whose
     * length field is 3 and whose checksum is just the command value. data must not be null;
     * callers pass an empty array instead.
     */
    public static byte[] prepareNormalSendData(byte cmd,byte[] data) {
        byte[] startBytes = new byte[]{0x5a, (byte) 0xa5};

        int dataCheckSum = 0;
        byte[] cmdBytes = new byte[]{cmd};

        // 计算 校验和
        for (int i = 0; i < data.length; i++) {
            dataCheckSum += ArrayUtils.Byte2Int(data[i]);
        }

        int checksum = dataCheckSum + cmdBytes[0];
        byte[] checksumBytes = ArrayUtils.Int2Bytes(checksum, 2);

        // The length counts everything after the length field itself, so a receiver checks it
        // against the total size minus 4.
        byte[] contentLengthBytes = ArrayUtils.Int2Bytes(cmdBytes.length + checksumBytes.length + data.length, 2);

        // step tracks the write offset, so each part lands right after the previous one in the
        // order start, length, checksum, command, payload.
        int step = 0;
        byte[] arrayData = new byte[startBytes.length + contentLengthBytes.length + checksumBytes.length + cmdBytes.length + data.length];
        System.arraycopy(startBytes, 0, arrayData, step, startBytes.length);
        step += startBytes.length;
        System.arraycopy(contentLengthBytes, 0, arrayData, step, contentLengthBytes.length);
        step += contentLengthBytes.length;
        System.arraycopy(checksumBytes, 0, arrayData, step, checksumBytes.length);
        step += checksumBytes.length;
        System.arraycopy(cmdBytes, 0, arrayData, step, cmdBytes.length);
        step += cmdBytes.length;
        System.arraycopy(data, 0, arrayData, step, data.length);
        step += data.length;
        String arrayDataHexStr = ArrayUtils.byte2Hex(arrayData);
        Log.i(LOG_TAG, "otaUpgrade arrayDataHexStr -> " + arrayDataHexStr);
        return arrayData;

    }

    /**
     * Splits the image into 236-byte chunks and returns the header frame that announces it.
     * Example: 1000 bytes gives 1000/236 = 4 with remainder 56, so packTotal becomes 5 and
     * endPkgLen becomes 1000 - 4*236 = 56. For 472 bytes the division is even, so packTotal is 2
     * and endPkgLen is a full 236.
     */
    public static byte[] initJob(byte cmd, byte[] data) {
        packData = data;
        packCmd = cmd;
        packTotal = packData.length / (MAX_PACK - API_HEAD_LENGTH);
        if ((packData.length % (MAX_PACK - API_HEAD_LENGTH)) != 0) {
            packTotal++;
        }
        endPkgLen = packData.length - (packTotal - 1) * (MAX_PACK - API_HEAD_LENGTH);

        AppLog.LOG_I("initJob packTotal - > " + packTotal);
        AppLog.LOG_I("initJob endPkgLen - > " + endPkgLen);

        int startLen = 0;
        // Header payload of 39 bytes: 1 request byte, 2 version bytes, 4 bytes for the image size
        // and 32 for its SHA-256 digest. The framed result is 46 bytes with a length field of 42.
        byte[] pack = new byte[1 + 2 + 4 + 32];

        // 请求升级固件
        byte[] startByte = new byte[]{0x00};
        System.arraycopy(startByte, 0, pack, startLen, startByte.length);
        startLen += startByte.length;

        // 升级版本
        byte[] otaVersionBytes = ArrayUtils.Int2Bytes(0, 2);
        System.arraycopy(otaVersionBytes, 0, pack, startLen, otaVersionBytes.length);
        startLen += otaVersionBytes.length;

        // 升级包大小
        byte[] packLenBytes = ArrayUtils.toLH(packData.length);
        System.arraycopy(packLenBytes, 0, pack, startLen, packLenBytes.length);
        startLen += packLenBytes.length;

        // The digest is taken over all of packData, not over any single chunk.
        byte[] packSHA256Bytes = ArrayUtils.getSHA256Hash(packData);
        System.arraycopy(packSHA256Bytes, 0, pack, startLen, packSHA256Bytes.length);
        startLen += packSHA256Bytes.length;
        AppLog.LOG_D("initJob data -> " + ArrayUtils.byte2Hex(pack));

        // Framing repeats prepareNormalSendData step for step, so the header frame uses the same
        // layout and checksum rule as other commands.
        byte[] startBytes = new byte[]{0x5a, (byte) 0xa5};

        int dataCheckSum = 0;
        byte[] cmdBytes = new byte[]{packCmd};

        // 计算 校验和
        for (int i = 0; i < pack.length; i++) {
            dataCheckSum += ArrayUtils.Byte2Int(pack[i]);
        }

        int checksum = dataCheckSum + cmdBytes[0];
        byte[] checksumBytes = ArrayUtils.Int2Bytes(checksum, 2);

        byte[] contentLengthBytes = ArrayUtils.Int2Bytes(cmdBytes.length + checksumBytes.length + pack.length, 2);

        int step = 0;
        byte[] arrayData = new byte[startBytes.length + contentLengthBytes.length + checksumBytes.length + cmdBytes.length + pack.length];
        System.arraycopy(startBytes, 0, arrayData, step, startBytes.length);
        step += startBytes.length;
        System.arraycopy(contentLengthBytes, 0, arrayData, step, contentLengthBytes.length);
        step += contentLengthBytes.length;
        System.arraycopy(checksumBytes, 0, arrayData, step, checksumBytes.length);
        step += checksumBytes.length;
        System.arraycopy(cmdBytes, 0, arrayData, step, cmdBytes.length);
        step += cmdBytes.length;
        System.arraycopy(pack, 0, arrayData, step, pack.length);
        step += pack.length;
        String arrayDataHexStr = ArrayUtils.byte2Hex(arrayData);
        Log.i(LOG_TAG, "otaUpgrade arrayDataHexStr -> " + arrayDataHexStr);
        return arrayData;

    }

    /**
     * Builds the frame for chunk packNum, or returns null when the transfer is over: either
     * packNum has reached packTotal or the device reported flag 0x02. The parameter shadows the
     * static field; the caller passes the static value and advances it after sending. With empty
     * image data packTotal is 0, so the first call already returns null.
     */
    public static byte[] checkNextPack(int flag, int packNum) {
        AppLog.LOG_I("checkNextPack  packNum -> " + packNum);
        if (packNum == packTotal || flag == 0x02) {
            AppLog.LOG_I("checkNextPack 发完啦！");
            return null;
        }

        byte[] dataPiece;

        // The chunk at index packTotal - 1 is the last one and carries only endPkgLen bytes. For a
        // 1000-byte image, chunk 4 copies 56 bytes from offset 944, and its frame is 7 + 3 + 56 =
        // 66 bytes long.
        if (packNum + 1 == packTotal) {
            // 1 marker byte, 2 chunk number bytes, then the data.
            dataPiece = new byte[1 + 2 + endPkgLen];
            int startLen = 0;
            dataPiece[startLen] = 2; // 当为2时表示最后一包数据
            startLen += 1;
            byte[] packNumBytes = ArrayUtils.Int2Bytes(packNum, 2);
            System.arraycopy(packNumBytes, 0, dataPiece, startLen, packNumBytes.length);
            startLen += packNumBytes.length;

            // The source offset is the chunk index times 236; the length copied is whatever room
            // is left after the 3-byte chunk header.
            System.arraycopy(packData, packNum * (MAX_PACK - API_HEAD_LENGTH), dataPiece, startLen, dataPiece.length - startLen);

        } else {
            // Every other chunk holds a full 236 bytes, giving a 246-byte frame that matches
            // MAX_PACK.
            dataPiece = new byte[1 + 2 + (MAX_PACK - API_HEAD_LENGTH)];
            int startLen = 0;
            dataPiece[startLen] = 1; // 当为1时表示除去最后一包的数据
            startLen += 1;

            byte[] packNumBytes = ArrayUtils.Int2Bytes(packNum, 2);
            System.arraycopy(packNumBytes, 0, dataPiece, startLen, packNumBytes.length);
            startLen += packNumBytes.length;

            System.arraycopy(packData, packNum * (MAX_PACK - API_HEAD_LENGTH), dataPiece, startLen, dataPiece.length - startLen);
        }

        byte[] startBytes = new byte[]{0x5a, (byte) 0xa5};
        int dataCheckSum = 0;

        // 计算 校验和
        byte[] cmdBytes = new byte[]{packCmd};
        for (int i = 0; i < dataPiece.length; i++) {
            dataCheckSum += ArrayUtils.Byte2Int(dataPiece[i]);
        }
        dataCheckSum += ArrayUtils.Byte2Int(cmdBytes[0]);
        byte[] checksumBytes = ArrayUtils.Int2Bytes(dataCheckSum, 2);
        byte[] contentLengthBytes = ArrayUtils.Int2Bytes(cmdBytes.length + checksumBytes.length + dataPiece.length, 2);

        int step = 0;
        byte[] arrayData = new byte[startBytes.length + contentLengthBytes.length + checksumBytes.length + cmdBytes.length + dataPiece.length];
        System.arraycopy(startBytes, 0, arrayData, step, startBytes.length);
        step += startBytes.length;
        System.arraycopy(contentLengthBytes, 0, arrayData, step, contentLengthBytes.length);
        step += contentLengthBytes.length;
        System.arraycopy(checksumBytes, 0, arrayData, step, checksumBytes.length);
        step += checksumBytes.length;
        System.arraycopy(cmdBytes, 0, arrayData, step, cmdBytes.length);
        step += cmdBytes.length;
        System.arraycopy(dataPiece, 0, arrayData, step, dataPiece.length);
        step += dataPiece.length;
        String arrayDataHexStr = ArrayUtils.byte2Hex(arrayData);
        Log.i(LOG_TAG, "checkNextPack arrayDataHexStr -> " + arrayDataHexStr);


        return arrayData;
    }

    /**
     * Validates a received frame in order: start bytes, then the length field against the real
     * size, then the checksum against the sum of every byte from index 6 on. Returns false and
     * logs at the first mismatch.
     */
    public static boolean checkDataComplete(byte[] data) {
        // 7 bytes at least: start, length, checksum and the cmd byte that the caller reads.
        if (data == null || data.length < 7) {
            AppLog.LOG_E("checkDataComplete data is null！");
            return false;
        }

        // data[1] == 0xA5  data[0] == 0x5A

        if (data[0] != 0x5A || data[1] != (byte) 0xA5) {
            AppLog.LOG_E("checkDataComplete data startWith not 5A、A5！");
            return false;
        }

        byte[] fieldBytes = new byte[2];
        System.arraycopy(data, 2, fieldBytes, 0, fieldBytes.length);

        // The length field counts everything after the 4 start and length bytes; for example, a
        // 46-byte frame must carry 42.
        if (ArrayUtils.Byte2Int(fieldBytes) != data.length - 4) {
            AppLog.LOG_E("checkDataComplete data length error ！");
            return false;
        }

        fieldBytes = new byte[2];
        System.arraycopy(data, 4, fieldBytes, 0, fieldBytes.length);
        int checksum = ArrayUtils.Byte2Int(fieldBytes);

        int sum = 0;

        // Starting at index 6 skips the start, length and checksum bytes, so the sum covers the
        // command byte and payload, matching how outgoing checksums are built.
        for (int i = 6; i < data.length; i++) {
            sum += ArrayUtils.Byte2Int(data[i]);
        }
        if (checksum != sum) {
            AppLog.LOG_E("checkDataComplete data sunCheck error ！");
            return false;
        }
        return true;
    }
}
