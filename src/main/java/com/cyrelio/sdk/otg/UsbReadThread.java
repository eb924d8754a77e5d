/*
 * Reads USB replies for OtgReadClient. The constructor opens the device and claims its last
 * interface; run then loops bulk reads of up to 64 bytes into a DataTransfer buffer and parses
 * after each. A frame is a 7-byte header, whose bytes 5 and 6 give the payload length, followed by
 * padding that fills whole 64-byte packets. Complete payloads go to the client according to the
 * header prefix. sendCommand resets the buffer first, dropping any partial reply, and both loops
 * end once usbConnection is null.
 */
package com.cyrelio.sdk.otg;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.Arrays;

class UsbReadThread extends Thread {
    final OtgReadClient client;
    /**
     * -1 means the parser is waiting for a header; otherwise it holds the payload length from the
     * current header.
     */
    private int expectedLen;
    DataTransfer transfer;
    private byte[] readBuf;
    private int dataLen;
    private byte[] frameHeader;

    public UsbReadThread(OtgReadClient client) {
        super();
        this.client = client;

        if (client.usbConnection != null) {
            client.usbConnection.close();
        }
        readBuf = new byte[64];
        client.usbConnection = client.usbManager.openDevice(client.usbDevice);
        if (client.usbConnection != null) {
            client.usbConnection.claimInterface(
                    client.interfaces[client.usbDevice.getInterfaceCount() - 1],
                    true);
            LogUtils.i("");
            resetTransfer();
        } else {
            // A failed open reports -4 and disconnects.
            client.readResult(-4, null);
            client.disconnectOtg();
        }
    }

    private synchronized void parseFrame() {
        // 是否需要等待头信息
        if (expectedLen == -1) {
            if (readHeader()) {
                // 继续读数据
                readPayload();
            } else {
                return;
            }
        } else {
            // 数据大小是否完整
            readPayload();
        }

    }

    private synchronized boolean readHeader() {
        dataLen = transfer.GetDataLen();
        // 取头数据,都小于7，不处理
        if (dataLen < 7) {
            return false;
        }

        // 把头数据从缓存中取出
        frameHeader = new byte[7];
        transfer.ReadMultiData(frameHeader, frameHeader.length);

        // payload length, big-endian unsigned in bytes 5 and 6
        expectedLen = (frameHeader[5] & 0xFF) * 256 + (frameHeader[6] & 0xFF);
        boolean frameCorrect = true;
        // A header with the B prefix is accepted. Otherwise an A_pre prefix is accepted, with 0x60
        // or 0x69 only logged. Any other header resets the buffer and sends four zero bytes to
        // handleDataWithCB when the index is 31, or readResult(63) in every other case.
        byte[] cmdb = Arrays.copyOf(frameHeader, client.B.length);// B
        if (!Arrays.equals(client.B, cmdb)) {
            cmdb = Arrays.copyOf(frameHeader, client.A_pre.length);// A前缀
            if (Arrays.equals(client.A_pre, cmdb)) {
                switch (frameHeader[4]) {
                    case 0x60:
                        // m1 command
                        LogUtils.i("");
                        break;
                    case 0x69:
                        // card command
                        LogUtils.i("");
                        break;
                }
            } else {
                LogUtils.e("" + ByteUtils.formatData(frameHeader));
                frameCorrect = false;
                resetTransfer();
                if (client.getIndex() == 31) {
                    client.handleDataWithCB(new byte[]{0, 0, 0, 0}, null);
                } else {
                    client.readResult(63, null);
                }
            }
        }
        return frameCorrect;
    }

    private synchronized void readPayload() {
        dataLen = transfer.GetDataLen();
        // 包小于64字节,取模
        final int delta = (64 - (expectedLen + 7) % 64) % 64;
        if (expectedLen > 0 && dataLen >= expectedLen + delta) {
            byte[] recv = new byte[expectedLen + delta];
            transfer.ReadMultiData(recv, recv.length);
            int realLen = expectedLen;
            // The buffer is reset before dispatch, so the padding bytes are discarded.
            resetTransfer();
            byte[] cmdHeader = Arrays.copyOf(frameHeader, client.A_pre.length);
            if (Arrays.equals(client.A_pre, cmdHeader)) {
                switch (frameHeader[4]) {
                    case 0x60:
                        // m1 command
                        client.m1Data = Arrays.copyOf(recv, realLen - 1);
                        break;
                    case 0x69:
                        // card command
                        client.handleDataWithCA(Arrays.copyOf(recv, realLen), realLen);
                        break;
                }
                // cancelLatch only wakes the waiting caller for A-prefixed frames; other frames go
                // to handleData.
                client.cancelLatch();
            } else {
                client.handleData(frameHeader, Arrays.copyOf(recv, realLen));
            }
        }
    }

    public void closeConnection() {
        if (client.usbConnection != null) {
            client.usbConnection.close();
            LogUtils.e("");
            client.usbConnection = null;
        }
    }

    public void sendCommand(byte[] cmd) {
        resetTransfer();
        int r = -3;
        // Up to 50 attempts of up to 10 s each, stopping at the first positive byte count.
        for (int i = 0; i < 50; i++) {
            r = client.usbConnection.bulkTransfer(client.outEndpoint, cmd, cmd.length, 10000);//10s超时
            if (r > 0) {
                break;
            }
        }
        LogUtils.i(r + " /////" + ByteUtils.formatData(cmd));
    }


    public void resetTransfer() {
        expectedLen = -1;
        // A fresh 4096-byte buffer replaces the old one rather than clearing it.
        transfer = new DataTransfer(4096);

    }

    @Override
    public void run() {
        while (client.usbConnection != null) {
            try {
                int r = client.usbConnection.bulkTransfer(client.inEndpoint,
                        readBuf, 64, 5000);//循环超时，方便资源回收
                if (r > 0) {
                    transfer.AddData(readBuf, r);
                    parseFrame();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the loop disconnects the device, which also ends this loop.
                client.disconnectOtg();
            }
        }
    }

}
