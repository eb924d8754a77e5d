/*
 * Runs a card read through a remote server. init registers account, terminal and cert type and
 * returns a status. Each later exchange posts the device bytes, Base64-encoded, with the current
 * step index, and gets back the next index and bytes that go to the subclass through
 * doInBackground. A negative index ends the read: its bytes become an IDCardItem, which returnData
 * stores before releasing the semaphore that launchLatch waits on. Every server call blocks, and
 * Android refuses network access on the main thread.
 */
package com.cyrelio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.LogUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class KaerReadClient {

    /**
     * The status before init succeeds and after a failed init. It is also the retCode of the item
     * built when an exchange post fails.
     */
    public static final int REFUSED = 220;
    public final byte[] A_pre = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96};
    public final byte[] B = {(byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0x96};
    protected final byte[] cmd_read_with_fp = {0x30, 0x10};
    protected final byte[] cmd_correct = {(byte) 0x90, 0x00};
    protected String[] nCmdArr = {};
    protected Context context;
    protected IDCardItem retIDCard;
    /**
     * True from clientGetTerminalID until a result is returned or notified, or the client
     * disconnects.
     */
    public boolean readFlag;
    private String account, url, terminal;
    private int certType, status = REFUSED, index;
    private boolean isMock;
    private DeviceInfo deviceInfo;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Semaphore latch = new Semaphore(0);

    protected abstract int checkConAvailable();

    protected abstract void doInBackground(byte[] data);

    /**
     * Must run before any exchange, because post uses the url, account and terminal set here.
     * Status is 0 only when the first answer token is "0"; any other answer, or a failure, gives
     * REFUSED and leaves deviceInfo null.
     */
    public int init(KaerReadClient instance, Context ctx, String account, int certType, String url, String terminal, boolean isMock) {
        context = ctx;
        this.account = account;
        this.certType = certType;
        this.url = url;
        this.terminal = terminal;
        this.isMock = isMock;
        String[] a = post("account", account, "terminal", terminal, "certType", String.valueOf(certType));
        status = a != null && a[0].equals("0") ? 0 : REFUSED;
        deviceInfo = null;
        if (status == 0 && a.length > 1) {
            deviceInfo = new DeviceInfo();
            deviceInfo.deviceType = a[1];
        }
        return status;
    }

    public int checkReadClientStatus() {
        return status;
    }

    public int getIndex() {
        return index;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    protected Handler getHandler() {
        return handler;
    }

    protected byte[] getCommandA(byte[] cmd) {
        return getCommandA_pre(cmd, (byte) 0x69);
    }

    /**
     * Frame layout: the 4 prefix bytes, kind, the command length plus one as two big-endian bytes,
     * the command, then a check byte that is the XOR of the command bytes only. For {0x30, 0x10}
     * the frame is 10 bytes, the length bytes are 00 03, and the check byte is 0x20.
     */
    protected byte[] getCommandA_pre(byte[] cmd, byte kind) {
        byte[] f = Arrays.copyOf(A_pre, 8 + cmd.length);
        f[4] = kind;
        f[5] = (byte) ((cmd.length + 1) >> 8);
        f[6] = (byte) (cmd.length + 1);
        System.arraycopy(cmd, 0, f, 7, cmd.length);
        for (byte b : cmd) {
            f[f.length - 1] ^= b;
        }
        return f;
    }

    /**
     * Returns only the 7-byte header, with byte 4 left 0 and the payload length big-endian in
     * bytes 5–6 (300 gives 01 2C). The payload goes after it, as in handleDataWithCB.
     */
    protected byte[] getCommandB(byte[] data) {
        byte[] h = Arrays.copyOf(B, 7);
        h[5] = (byte) (data.length >> 8);
        h[6] = (byte) data.length;
        return h;
    }

    /**
     * Starts a read at step 0 by sending the terminal id, encoded as UTF-8, behind a B header.
     */
    protected void clientGetTerminalID() {
        index = 0;
        readFlag = true;
        byte[] t = terminal.getBytes(StandardCharsets.UTF_8);
        handleDataWithCB(getCommandB(t), t);
    }

    public void handleData(byte[] header, byte[] payload) {
        handleDataWithCB(header, payload);
    }

    /**
     * Returns the index after the exchange; it stays unchanged when the post fails or the read
     * ends.
     */
    public int handleDataWithCB(byte[] cmdB, byte[] data) {
        // A null payload sends the header alone.
        byte[] all = Arrays.copyOf(cmdB, cmdB.length + (data == null ? 0 : data.length));
        if (data != null) {
            System.arraycopy(data, 0, all, cmdB.length, data.length);
        }
        String[] a = post("account", account, "terminal", terminal, "index", String.valueOf(index),
                "data", android.util.Base64.encodeToString(all, android.util.Base64.NO_WRAP));
        // A failed post ends the read with a REFUSED item, which also wakes any waiter.
        if (a == null) {
            readResult(REFUSED, null);
            return index;
        }
        // The first token is the next step index; a second token, if present, is Base64 bytes.
        int next = Integer.parseInt(a[0]);
        byte[] d = a.length > 1 ? Base64.decode(a[1]) : null;
        // A negative index marks the bytes as the card record. Otherwise the index is kept for the
        // next post and the bytes go to the subclass.
        if (next < 0) {
            readResult(1, d);
        } else {
            index = next;
            if (d != null) {
                doInBackground(d);
            }
        }
        return index;
    }

    protected void handleDataWithCA(byte[] ret, int len) {
        LogUtils.i("reader answer, " + len + " bytes");
    }

    /**
     * Code 1 parses data as a card record; any other code gives an item holding only that code.
     */
    public void readResult(int code, byte[] data) {
        returnData(code == 1 ? new IDCardItem(data) : new IDCardItem(code));
    }

    /**
     * Stores the item before releasing, so a thread woken in launchLatch finds retIDCard already
     * set.
     */
    protected void returnData(IDCardItem item) {
        retIDCard = item;
        readFlag = false;
        cancelLatch();
    }

    /**
     * Unlike returnData, this leaves retIDCard and the semaphore untouched, so a waiter keeps
     * waiting until its timeout.
     */
    protected void notifyResult(IDCardItem item) {
        readFlag = false;
        LogUtils.i("read result " + item.retCode);
    }

    protected void launchLatch() {
        launchLatch(30);
    }

    /**
     * Waits up to the given seconds for a permit. The outcome is not returned, so a timeout looks
     * the same as a release. An interrupt is logged and ends the wait early.
     */
    protected void launchLatch(int seconds) {
        try {
            latch.tryAcquire(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LogUtils.w("wait interrupted");
        }
    }

    /**
     * Releases only when no permit is pending, so repeated results leave at most one permit for
     * the next wait.
     */
    public void cancelLatch() {
        if (latch.availablePermits() == 0) {
            latch.release();
        }
    }

    /**
     * Drops any leftover permit, so the next launchLatch does not return at once on an old
     * release.
     */
    public void disconnect() {
        readFlag = false;
        latch.drainPermits();
    }

    /**
     * Sends key-value pairs as a form body and returns the whitespace-separated tokens of the
     * answer. It returns null on a non-200 status or on any exception, including a null value or
     * an unset url. Arguments come in key, value order, so their count must be even.
     */
    private String[] post(String... kv) {
        try {
            StringBuilder q = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                // Values are URL-encoded; keys are written as given.
                q.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            // Sending a body makes HttpURLConnection use POST.
            c.setDoOutput(true);
            c.getOutputStream().write(q.toString().getBytes(StandardCharsets.UTF_8));
            if (c.getResponseCode() != 200) {
                LogUtils.w("server answered " + c.getResponseCode());
                return null;
            }
            // The \A delimiter reads the whole body as one token; an empty body still yields one
            // token.
            Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            return (s.hasNext() ? s.next() : "").trim().split("\\s+");
        } catch (Exception e) {
            LogUtils.w("server: " + e);
            return null;
        }
    }
}
