/*
 * When run, passes an empty byte array to the client's doInBackground, but only while its
 * delayPending flag is still set, so clearing the flag first makes the run do nothing.
 */
package com.cyrelio.sdk.nfc;

class NfcDelayedTask implements Runnable {
    private final NfcReadClient client;

    NfcDelayedTask(NfcReadClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (client.delayPending) {
            client.doInBackground(new byte[0]);
        }
    }
}
