// Stands in for an ID card on NFC: a shadow of NfcB that answers each transceive with the next reply it is given
// (or throws it, e.g. TagLostException or IOException) and keeps the commands it got.
package com.cyrelio.sdk.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

@Implements(NfcB.class)
public class ShadowIdCard extends ShadowBasicTagTechnology {
    public final List<byte[]> got = new ArrayList<>();
    public final ArrayDeque<Object> replies = new ArrayDeque<>();
    private boolean connected;

    public static Tag tag(int tech) {
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[]{tech}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void connect() {
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    /**
     * Unlike NfcB, which throws IllegalStateException when transceive comes before connect(), this
     * shadow answers either way; with no reply queued, it returns null.
     */
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        got.add(data);
        Object r = replies.poll();
        if (r instanceof IOException) {
            throw (IOException) r;
        }
        return (byte[]) r;
    }
}
