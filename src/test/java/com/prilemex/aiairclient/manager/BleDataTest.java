/*
 * Tests BleData's framing and firmware chunking without a device. It checks the layout of a frame
 * and that checkDataComplete accepts it, the ways a frame is refused, and how an image is split
 * into chunk frames.
 */
package com.prilemex.aiairclient.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleDataTest {

    @Test
    public void frameHasHeaderLengthChecksumAndPassesTheCheck() {
        byte[] frame = BleData.prepareNormalSendData((byte) 0x21, new byte[0]);
        // For cmd 0x21 with no data the frame is 5A A5, then length 00 03, which counts the three
        // bytes after it, then 00 21 21.
        assertArrayEquals(new byte[]{0x5A, (byte) 0xA5, 0x00, 0x03, 0x00, 0x21, 0x21}, frame);
        assertTrue(BleData.checkDataComplete(frame));
    }

    @Test
    public void checkRefusesWrongStartLengthAndChecksum() {
        byte[] frame = BleData.prepareNormalSendData((byte) 0x05, new byte[]{1, 2});
        byte[] start = frame.clone();
        start[0] = 0x5B;
        byte[] length = frame.clone();
        length[3]++;
        byte[] checksum = frame.clone();
        // Changing byte 5 alone must be enough to fail the check.
        checksum[5]++;
        assertFalse(BleData.checkDataComplete(start));
        assertFalse(BleData.checkDataComplete(length));
        assertFalse(BleData.checkDataComplete(checksum));
        assertFalse(BleData.checkDataComplete(Arrays.copyOf(frame, 3)));
        // A six-byte frame whose length field matches its two trailing bytes is still refused.
        assertFalse(BleData.checkDataComplete(new byte[]{0x5A, (byte) 0xA5, 0x00, 0x02, 0x00, 0x00}));
    }

    @Test
    public void imageIsSentInChunksWithTheLastShorter() {
        byte[] image = new byte[500];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // BleData keeps the job in static state, as packTotal shows, so reset runs before each
        // initJob.
        BleData.reset();
        BleData.initJob((byte) 0x12, image);
        // 500 bytes make three chunks.
        assertEquals(3, BleData.packTotal);
        byte[][] chunks = new byte[3][];
        for (int i = 0; i < 3; i++) {
            chunks[i] = BleData.checkNextPack(1, i);
            assertTrue(BleData.checkDataComplete(chunks[i]));
        }
        // Byte 7 is 1 in the earlier chunks and 2 in the last; the payload starts at byte 10.
        assertEquals(1, chunks[0][7]);
        assertEquals(1, chunks[1][7]);
        assertEquals(2, chunks[2][7]);
        assertEquals(2, chunks[2][9]);
        // The last chunk carries bytes 472 to 499, so each full chunk holds 236 bytes.
        assertArrayEquals(Arrays.copyOfRange(image, 472, 500), Arrays.copyOfRange(chunks[2], 10, chunks[2].length));
        // Asking for a chunk past the end gives null.
        assertNull(BleData.checkNextPack(1, 3));

        BleData.reset();
        // A 100-byte image fits one chunk, which is therefore marked 2, the same mark as a last
        // chunk.
        BleData.initJob((byte) 0x12, Arrays.copyOf(image, 100));
        byte[] only = BleData.checkNextPack(1, 0);
        assertEquals(2, only[7]);
        assertArrayEquals(Arrays.copyOf(image, 100), Arrays.copyOfRange(only, 10, only.length));
    }
}
