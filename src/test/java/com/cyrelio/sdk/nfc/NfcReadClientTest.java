/*
 * Robolectric tests for NfcReadClient, with NfcB shadowed by ShadowIdCard so tags are mock tags
 * and the card answers from a queue that each test fills. They check that the refusal from
 * LicenceServer is what init, status checks and reads return, and that dispatch is registered only
 * while the shadow adapter is enabled and the hardware exists. They also check the codes that
 * reads give for wrong intents, wrong tags and transceive failures, driving doInBackground through
 * nfcB and its private retIDCard result.
 */
package com.cyrelio.sdk.nfc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.LicenceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIdCard.class)
public class NfcReadClientTest {
    /**
     * Tech codes handed to Tag.createMockTag; they match the codes Tag uses for NfcA and NfcB, so
     * only tag(NFC_B) gives a tag that NfcB.get accepts.
     */
    private static final int NFC_A = 1, NFC_B = 2;
    private final NfcReadClient client = NfcReadClient.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private static Intent tech(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void initIsRefusedAndReadsReturnTheRefusal() throws IOException {
        assertEquals(KaerReadClient.REFUSED, client.init(app, "acct", 1, LicenceServer.url(), "T1"));
        assertEquals(KaerReadClient.REFUSED, client.checkReadClientStatus());
        assertEquals(KaerReadClient.REFUSED, client.readCardWithIntent(tech(ShadowIdCard.tag(NFC_B))).retCode);
        assertNull(client.nfcB);
    }

    @Test
    public void dispatchFollowsNfc() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(a));
        // The shadow adapter is not yet enabled, so both calls return false and register nothing
        // with it.
        assertFalse(client.enableDispatch(a));
        assertFalse(client.disableDispatch(a));
        assertNull(nfc.getEnabledActivity());
        assertNull(nfc.getDisabledActivity());
        nfc.setEnabled(true);
        assertTrue(client.enableDispatch(a));
        assertSame(a, nfc.getEnabledActivity());
        // The tech list handed to the adapter starts with NfcB, the tech this client reads.
        assertEquals(NfcB.class.getName(), nfc.getTechLists()[0][0]);
        assertTrue(client.disableDispatch(a));
        assertSame(a, nfc.getDisabledActivity());
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertFalse(client.enableDispatch(a));
        assertFalse(client.disableDispatch(a));
    }

    @Test
    public void readCardWithIntentRejectsOtherIntentsAndTags() {
        // An intent of another action gives 210, and an NfcA tag in a tech-discovered intent gives
        // 211.
        assertEquals(210, client.readCardWithIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)).retCode);
        assertEquals(211, client.readCardWithIntent(tech(ShadowIdCard.tag(NFC_A))).retCode);
    }

    @Test
    public void doInBackgroundRelaysTheAnswerAndEndsTheRead() throws IOException {
        client.init(app, "acct", 1, LicenceServer.url(), "T1");
        byte[] cmd = {0x05, 0x00, 0x00};
        ShadowIdCard card = read(cmd, new byte[]{0x50, 0x01, 0x02}, KaerReadClient.REFUSED);
        assertArrayEquals(cmd, card.got.get(0));
        // TagLostException is itself an IOException, so the distinct codes 209 and 3 show that
        // doInBackground tells the two apart.
        read(cmd, new TagLostException(), 209);
        read(cmd, new IOException(), 3);
    }

    /**
     * Runs one doInBackground against a fresh, connected card with one queued reply (a byte array,
     * or an exception to throw). Whatever the outcome, it then checks that the result has the
     * given code, that nfcB is cleared and that the card is closed.
     */
    private ShadowIdCard read(byte[] cmd, Object reply, int code) throws IOException {
        NfcB b = NfcB.get(ShadowIdCard.tag(NFC_B));
        ShadowIdCard card = Shadow.extract(b);
        card.replies.add(reply);
        b.connect();
        client.nfcB = b;
        // Clearing retIDCard first makes the check below see this call's result, not one left by
        // an earlier read in the same test.
        ReflectionHelpers.setField(client, "retIDCard", null);
        client.doInBackground(cmd);
        assertEquals(code, ((IDCardItem) ReflectionHelpers.getField(client, "retIDCard")).retCode);
        assertNull(client.nfcB);
        assertFalse(b.isConnected());
        return card;
    }
}
