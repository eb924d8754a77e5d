/*
 * Robolectric tests for OtgReadClient against ShadowIdReader, which plays the USB reader and
 * records every frame the client sends. connect() attaches a permitted reader and connects, after
 * which a UsbReadThread and a StatusPollThread run. Each test checks the code a call gives with no
 * reader, then the reply and the frames sent once connected, and tearDown stops those threads.
 */
package com.cyrelio.sdk.otg;

import android.app.Application;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.LicenceServer;
import com.cyrelio.sdk.utils.ByteUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIdReader.class)
public class OtgReadClientTest {
    private final OtgReadClient client = OtgReadClient.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws InterruptedException {
        client.disconnect();
        // join waits at most one second per thread, so a thread that ignores the interrupt cannot
        // hang the run; disconnect is called again once the threads have stopped.
        for (Thread t : threads()) {
            t.interrupt();
            t.join(1000);
        }
        client.disconnect();
    }

    private static List<Thread> threads() {
        List<Thread> l = new ArrayList<>();
        // Searches every live thread, so workers left by an earlier test are found too.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof UsbReadThread || t instanceof StatusPollThread) l.add(t);
        }
        return l;
    }

    private ShadowIdReader connect() {
        ShadowIdReader.attach(0x5000, 0x0500, true);
        assertEquals(0, client.connectDevice(app));
        return Shadow.extract(client.usbConnection);
    }

    private static String sent(ShadowIdReader r) {
        StringBuilder s = new StringBuilder();
        // Takes bytes 4 to 8 of each frame: the kind byte, two length bytes and the first two
        // payload bytes, so "69 00 03 20 01" is kind 0x69, length 3, with a payload starting 20
        // 01.
        for (byte[] f : r.frames) s.append(ByteUtils.formatData(Arrays.copyOfRange(f, 4, 9))).append(',');
        return s.toString();
    }

    @Test
    public void connectDevice() {
        // No reader gives 217, a reader without permission gives 218, and a reader whose VID and
        // PID differ from the client's gives 219.
        assertEquals(217, client.connectDevice(app));
        ShadowIdReader.attach(0x5000, 0x0500, false);
        assertEquals(218, client.connectDevice(app));
        client.setVidPid(0x1234, 0x0001);
        assertEquals(219, client.connectDevice(app));
        client.setVidPid(0x5000, 0x0500);
        connect();
        assertEquals(2, client.getOtgState());
        assertEquals(2, threads().size());
    }

    @Test
    public void readCertWithoutNet() {
        assertEquals(217, client.readCertWithoutNet().retCode);
        ShadowIdReader r = connect();
        r.text = new String[]{"张三", "1", "01", "19900101", "北京市东城区一号", "110101199001011234", "东城分局", "20200101", "20400101"};
        // With a 1024-byte photo and no fingerprint, the answer payload is 9 + 256 + 1024 = 1289
        // bytes and its frame of 1297 bytes pads to 1344, so the client must join 21 packets. The
        // one nonzero byte makes a misplaced or zeroed photo fail.
        r.photo = new byte[1024];
        r.photo[7] = 42;
        IDCardItem c = client.readCertWithoutNet();
        assertEquals(1, c.retCode);
        assertArrayEquals(r.text, new String[]{c.name, c.sex, c.nation, c.birth, c.address, c.idNumber, c.issuer, c.validFrom, c.validTo});
        assertArrayEquals(r.photo, c.photo);
        // Only the third frame gets the card answer; the first two get the plain OK reply.
        assertEquals("69 00 03 20 01,69 00 03 20 02,69 00 03 30 10,", sent(r));
    }

    @Test
    public void readM1Card() {
        assertNull(client.readM1Card());
        ShadowIdReader r = connect();
        r.m1 = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        assertArrayEquals(r.m1, client.readM1Card());
        assertEquals("60 00 03 01 00,", sent(r));
        // 56 bytes plus the check byte give a length of 57, and the 7 header bytes bring the frame
        // to exactly 64 with no padding after it.
        r.m1 = Arrays.copyOf(r.m1, 56); // with header and checksum, exactly one 64-byte packet
        assertArrayEquals(r.m1, client.readM1Card());
    }

    @Test
    public void readSbkAndCheckLcdStatus() {
        assertEquals(217, client.checkLCDStatus());
        ShadowIdReader r = connect();
        long t = System.currentTimeMillis();
        client.readSBKWith8310();
        // The reader answers every frame at once, so the read must return well inside four
        // seconds.
        assertTrue(System.currentTimeMillis() - t < 4000);
        assertEquals("50 00 03 12 00,", sent(r));
        assertEquals(0, client.checkLCDStatus());
        assertEquals(2, r.frames.size());
    }

    @Test
    public void readCardWithSyncGivesTheLicenceCode() throws IOException {
        assertEquals(217, client.readCardWithSync().retCode);
        ShadowIdReader r = connect();
        client.init(app, "acct", 1, LicenceServer.url(), "T1");
        assertEquals(KaerReadClient.REFUSED, client.readCardWithSync().retCode);
        // After the licence refusal, the client sends nothing to the reader.
        assertTrue(r.frames.isEmpty());
    }

    @Test
    public void disconnectClosesAndEndsThreads() throws InterruptedException {
        ShadowIdReader r = connect();
        List<Thread> ts = threads();
        assertTrue(client.disconnectOtg());
        assertFalse(client.disconnectOtg());
        assertTrue(r.closed);
        assertEquals(0, client.getOtgState());
        for (Thread t : ts) {
            t.interrupt();
            t.join(1000);
            assertFalse(t.isAlive());
        }
    }
}
