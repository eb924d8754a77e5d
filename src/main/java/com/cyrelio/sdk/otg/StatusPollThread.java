/*
 * Runs in the background while the client holds a USB connection. When no read is in progress it
 * writes a zeroed 64-byte block to the OUT endpoint with a 1 s timeout and then sleeps 2 s;
 * otherwise it sleeps 3 s.
 */
package com.cyrelio.sdk.otg;

import android.hardware.usb.UsbDeviceConnection;

import com.cyrelio.sdk.utils.LogUtils;

class StatusPollThread extends Thread {
    final OtgReadClient client;

    StatusPollThread(OtgReadClient client) {
        super();
        this.client = client;
    }

    @Override
    public void run() {
        super.run();
        while (client.usbConnection != null) {
            try {
                // The local copy keeps the check and the transfer on one object if the field is
                // nulled in between.
                UsbDeviceConnection connection = client.usbConnection;
                if (!client.readFlag && connection != null) {
                    int r = connection.bulkTransfer(client.outEndpoint,
                            new byte[64], 64, 1000);
                    LogUtils.i(r+"");
                    Thread.sleep(2000);
                } else {
                    Thread.sleep(3000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
