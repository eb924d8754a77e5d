// Stands in for the OTG ID card reader (VID 0x5000, PID 0x0500): attach() adds the USB device to Robolectric's
// UsbManager, and this shadow of its UsbDeviceConnection answers A frames as the reader would, with the card
// (text fields, photo, fingerprint) and M1 data it is given, in 64-byte packets.
package com.cyrelio.sdk.otg;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class ShadowIdReader {
    private static final byte[] PRE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96};
    private static final byte[] OK = {0, 0, (byte) 0x90};
    public String[] text;
    public byte[] photo, fingerprint = {}, m1;
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();
    public volatile boolean closed;
    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();

    public static void attach(int vid, int pid, boolean permission) {
        UsbInterface i = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        i.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration c = new UsbConfiguration(1, null, 0, 0);
        c.setInterfaces(new Parcelable[]{i});
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{c}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(d, permission);
    }

    /**
     * Always reports the interface as claimed, whatever intf and force are, unlike Android, which
     * returns false when the claim fails.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected void close() {
        closed = true;
        toHost.add(new byte[0]);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
        if (closed) {
            return -1;
        }
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            answer(Arrays.copyOf(buf, len));
            return len;
        }
        try {
            byte[] p = toHost.poll(timeout, TimeUnit.MILLISECONDS);
            if (p == null || p.length == 0) {
                return -1;
            }
            // Each read copies one whole 64-byte packet and returns 64 whatever len is, unlike
            // Android, where at most len bytes are received; writes return len at once, so the
            // timeout applies only to reads here.
            System.arraycopy(p, 0, buf, 0, 64);
            return 64;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    private synchronized void answer(byte[] f) {
        if (!Arrays.equals(PRE, Arrays.copyOf(f, 4))) {
            return;
        }
        byte[] p = Arrays.copyOfRange(f, 7, 7 + ((f[5] & 0xFF) << 8 | f[6] & 0xFF));
        byte x = 0;
        for (byte b : p) {
            x ^= b;
        }
        if (x != 0) {
            return;
        }
        frames.add(f);
        send(f[4], f[4] == 0x60 ? m1 : f[4] == 0x69 && p[0] == 0x30 && p[1] == 0x10 ? card() : OK);
    }

    private byte[] card() {
        int[] w = {15, 1, 2, 8, 35, 18, 15, 8, 8, 18};
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < w.length; i++) {
            t.append(String.format("%-" + w[i] + "s", i < text.length ? text[i] : ""));
        }
        return ByteBuffer.allocate(9 + 256 + photo.length + fingerprint.length).put(OK).putShort((short) 256)
                .putShort((short) photo.length).putShort((short) fingerprint.length)
                .put(t.toString().getBytes(StandardCharsets.UTF_16LE)).put(photo).put(fingerprint).array();
    }

    private void send(byte kind, byte[] payload) {
        int n = payload.length + 1;
        byte[] f = Arrays.copyOf(PRE, 7 + n + (64 - (n + 7) % 64) % 64);
        f[4] = kind;
        f[5] = (byte) (n >> 8);
        f[6] = (byte) n;
        System.arraycopy(payload, 0, f, 7, payload.length);
        for (byte b : payload) {
            f[6 + n] ^= b;
        }
        for (int i = 0; i < f.length; i += 64) {
            toHost.add(Arrays.copyOfRange(f, i, i + 64));
        }
    }
}
