/*
 * A fixed-capacity FIFO byte buffer: AddData appends, ReadMultiData takes bytes from the front and
 * shifts the rest down. Each call locks the instance, so each call is atomic on its own.
 */
package com.cyrelio.sdk;

public class DataTransfer {

    private final byte[] buf;
    private int size;

    public DataTransfer(int capacity) {
        buf = new byte[capacity];
    }

    public synchronized void AddData(byte[] src, int len) {
        System.arraycopy(src, 0, buf, size, len);
        size += len;
    }

    public synchronized int GetDataLen() {
        return size;
    }

    /**
     * len must not exceed GetDataLen(). With 10 bytes held, reading 4 returns bytes 0–3 and moves
     * bytes 4–9 down to 0–5.
     */
    public synchronized void ReadMultiData(byte[] dst, int len) {
        System.arraycopy(buf, 0, dst, 0, len);
        size -= len;
        System.arraycopy(buf, len, buf, 0, size);
    }
}
