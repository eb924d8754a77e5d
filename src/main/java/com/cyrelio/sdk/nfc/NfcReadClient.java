/*
 * Reads an ID card over NFC-B by plugging into the KaerReadClient base. The host activity turns on
 * foreground dispatch for NfcB tags, then hands each dispatched intent to readCardWithIntent. That
 * method stores the tag's NfcB handle and connects, and after the base authorisation check passes
 * it starts the exchange with launchLatch. The base then calls doInBackground with each command;
 * it transceives over the tag and feeds the replies to handleDataWithCB, whose returned step index
 * picks the follow-up. returnData closes the tag before passing the final item up.
 */
package com.cyrelio.sdk.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class NfcReadClient extends KaerReadClient {

    /**
     * Created on the first getInstance call; init passes this same object to the base init.
     */
    private static NfcReadClient instance;
    private NfcAdapter adapter;
    private PendingIntent pendingIntent;
    private IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
    private IntentFilter[] techFilters = new IntentFilter[]{techFilter};
    /**
     * Limits foreground dispatch to tags that report the NfcB technology.
     */
    private String[][] techLists = new String[][]{new String[]{NfcB.class.getName()}};
    /**
     * Set by readCardWithIntent and used by doInBackground; cleared when authorisation fails or
     * when returnData gets a retCode other than 1.
     */
    NfcB nfcB;
    /**
     * True only from scheduling delayedTask in step 5 until the next doInBackground call or
     * removeCallbacks.
     */
    boolean delayPending;
    Runnable delayedTask;

    private NfcReadClient() {
        delayedTask = new NfcDelayedTask(this);
    }

    /**
     * Returns the nonzero authorisation status unchanged, 213 when there is no tag handle or
     * connecting fails or throws, and otherwise 0 after launchLatch returns.
     */
    private int connectCard() {
        int ret = 213;
        int status = checkReadClientStatus();//验证授权
        if (status == 0) {
            if (nfcB == null) {
                return ret;
            }
            try {
                nfcB.connect();
                if (nfcB.isConnected()) {
                    clientGetTerminalID();
                    // Placeholder item with code 2, which readCardWithIntent returns unless the
                    // exchange replaces retIDCard.
                    retIDCard = new IDCardItem(2);
                    launchLatch();
                } else {
                    // Failed Card Con
                    return ret;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }
        } else {
            // With the handle dropped, a later doInBackground hits a NullPointerException, which
            // is reported as 209.
            nfcB = null;
        }
        return status;
    }

    public static NfcReadClient getInstance() {
        if (instance == null) {
            instance = new NfcReadClient();
        }
        return instance;

    }


    @Override
    protected int checkConAvailable() {
        // NFC always answers 240 here, whatever the adapter or tag state.
        return 240;
    }

    public boolean checkNfcEnable(Context ctx) {
        // Refreshes the adapter field as a side effect, and the dispatch methods rely on that; the
        // result is false when the device has no NFC adapter or it is switched off.
        adapter = NfcAdapter.getDefaultAdapter(ctx);
        return adapter != null && adapter.isEnabled();
    }


    public boolean disableDispatch(Context context) {
        boolean enabled = checkNfcEnable(context);
        if (enabled) {
            // The context must be an Activity, because it is cast to one.
            adapter.disableForegroundDispatch((Activity) context);
        }
        // readFlag is cleared even when NFC is unavailable.
        readFlag = false;
        return enabled;
    }

    @Override
    protected void doInBackground(byte[] bs) {
        try {
            delayPending = false;
            byte[] recv = nfcB.transceive(bs);

            if (recv != null) {

                // The handler's returned index chooses the next step: 3 and 5 send an empty frame
                // to pull one more reply, 5 also schedules delayedTask after 60 ms, and 7 runs the
                // stored command batch.
                int index = handleDataWithCB(getCommandB(recv), recv);
                if (index == 3) {

                    byte[] empty = new byte[]{};
                    byte[] ans = nfcB.transceive(empty);

                    handleDataWithCB(getCommandB(ans), ans);
                } else if (index == 5) {

                    byte[] empty = new byte[]{};
                    byte[] ans = nfcB.transceive(empty);

                    handleDataWithCB(getCommandB(ans), ans);
                    delayPending = true;
                    getHandler().postDelayed(delayedTask, 60);
                } else if (index == 7) {
                    // Step 7 cancels any delayed task first, so it cannot fire during the batch.
                    removeCallbacks();
                    if (Arrays.equals(cmd_correct, recv)) {
                        for (int i = 0; i < nCmdArr.length; i++) {
                            // Each Base64 entry of nCmdArr is decoded and sent in order.
                            byte[] result = nfcB.transceive(Base64.decode(nCmdArr[i]));//手动发送命令
                            byte[] query = Base64.decode(nCmdArr[i]);
                            // For a query starting 0x80 0xB0, the last query byte plus 3 is the
                            // expected reply length; for example, a last byte of 0x10 expects 19
                            // bytes, and any other length makes the command resend once.
                            if ((query[0] == (byte) 0x80) && (query[1] == (byte) 0xB0)) {
                                if (query[query.length - 1] + 3 != result.length) {
                                    result = nfcB.transceive(query);
                                    LogUtils.e("重复一次命令");
                                }
                            }

                            if (i == (nCmdArr.length - 1)) {
                                index = handleDataWithCB(getCommandB(result), result);
                            } else {
                                index = handleDataWithCB(getCommandB(result), result);
                                // The loop stops early when the handler returns 7 plus the batch
                                // size; with 5 commands that is 12.
                                if (index == (7 + nCmdArr.length)) {
                                    break;
                                }
                            }

                        }
                    }
                }
            }
        } catch (TagLostException e) {
            e.printStackTrace();
            LogUtils.e("lost tag");
            readResult(209, null);
        } catch (IOException e) {
            e.printStackTrace();
            readResult(3, null);
        } catch (NullPointerException e) {
            e.printStackTrace();
            readResult(209, null);
        } catch (Exception e) {
            e.printStackTrace();
            readResult(209, null);
        }


    }


    public boolean enableDispatch(Context context) {
        boolean enable = checkNfcEnable(context);
        // SINGLE_TOP sends the tag intent back to the running instance of the same activity class.
        Intent intent = new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // The PendingIntent is built even when NFC is off, but dispatch is only enabled when it is
        // on.
        if (enable)
            adapter.enableForegroundDispatch((Activity) context, pendingIntent, techFilters, techLists);
        return enable;
    }


    public int init(Context ctx, String account, int certType, String url, String terminal) {
        // When no flag is given, isMock defaults to true.
        return init(ctx, account, certType, url, terminal, true);
    }

    public int init(Context ctx, String account, int certType, String url, String terminal, boolean isMock) {
        return super.init(instance, ctx, account, certType, url, terminal, isMock);
    }


    public IDCardItem readCardWithIntent(Intent intent) {
        retIDCard = null;
        // Codes: 210 for any other intent action, 211 for a tag without NfcB, and otherwise
        // connectCard's code.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            List<String> techList = Arrays.asList(tag.getTechList());
            if (!techList.contains("android.nfc.tech.NfcB")) {
                retIDCard = new IDCardItem(211);
                return retIDCard;
            }
            nfcB = NfcB.get(tag);
            int retcode = connectCard();
            if (retcode != 0) {
                retIDCard = new IDCardItem(retcode);
            }
            // Reached for both connect success and connect failure; the 210 and 211 paths return
            // without notifyResult.
            notifyResult(retIDCard);
        } else {
            retIDCard = new IDCardItem(210);
        }
        return retIDCard;
    }


    public void removeCallbacks() {
        try {
            // Exceptions from the handler lookup are only printed.
            getHandler().removeCallbacks(delayedTask);
            delayPending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void returnData(IDCardItem item) {
        if (nfcB!=null&&nfcB.isConnected()){
            try {
                nfcB.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A retCode of 1 keeps the NfcB handle; every other code drops it.
        if (item.retCode != 1) {
            nfcB = null;
        }
        super.returnData(item);
    }
}
