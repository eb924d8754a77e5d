/*
 * Holds the outcome of a card read: either a code alone, or fields cut from a response record,
 * where retCode 1 means the record was parsed.
 */
package com.cyrelio.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IDCardItem {

    public int retCode;
    public String name, sex, nation, birth, address, idNumber, issuer, validFrom, validTo;
    public byte[] photo;

    public IDCardItem(int retCode) {
        this.retCode = retCode;
    }

    public IDCardItem(byte[] a) {
        retCode = 1;
        // Bytes 3–4 and 5–6 hold big-endian lengths of the text and photo parts. The array needs
        // at least 265 bytes, because the text is always read as 256 bytes from offset 9.
        int textLen = (a[3] & 0xFF) << 8 | a[4] & 0xFF;
        int photoLen = (a[5] & 0xFF) << 8 | a[6] & 0xFF;
        String text = new String(a, 9, 256, StandardCharsets.UTF_16LE);
        // Fixed character widths that cover 110 of the 128 decoded characters, and each field is
        // trimmed. For example, name is characters 0–14, sex is 15, and idNumber is 61–78.
        int[] w = {15, 1, 2, 8, 35, 18, 15, 8, 8};
        String[] f = new String[w.length];
        for (int i = 0, p = 0; i < w.length; p += w[i++]) {
            f[i] = text.substring(p, p + w[i]).trim();
        }
        name = f[0];
        sex = f[1];
        nation = f[2];
        birth = f[3];
        address = f[4];
        idNumber = f[5];
        issuer = f[6];
        validFrom = f[7];
        validTo = f[8];
        // The photo starts after the text part, at 9 + textLen. Lengths of 256 and 1024 give bytes
        // 265–1288.
        photo = Arrays.copyOfRange(a, 9 + textLen, 9 + textLen + photoLen);
    }
}
