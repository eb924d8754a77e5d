/*
 * Reads an ID card through a USB OTG reader. connectDevice finds the device by vendor and product
 * id, records its endpoints and requests permission, and once permission is granted it starts
 * UsbReadThread, which opens the connection and turns incoming bulk data into frames. Commands
 * leave through doInBackground; replies arrive on the reader thread in handleDataWithCA or m1Data
 * while the caller waits on launchLatch, and commandState says which result field a reply fills.
 * init registers a detach receiver that disconnect unregisters.
 */
package com.cyrelio.sdk.otg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class OtgReadClient extends KaerReadClient {

	private static OtgReadClient instance;

	/**
	 * Each outgoing command is copied to the start of this buffer and all 64 bytes are sent, so a
	 * command longer than 64 bytes makes arraycopy throw.
	 */
	private byte[] sendBuffer = new byte[64];
	private boolean receiverRegistered = false;

	private BroadcastReceiver detachReceiver = new UsbDetachReceiver(this);
	UsbDevice usbDevice = null;

	UsbInterface[] interfaces = null;
	/**
	 * 链接
	 */
	UsbDeviceConnection usbConnection = null;
	/**
	 * 书读，写
	 */
	UsbEndpoint inEndpoint;
	/**
	 * Also written to by StatusPollThread.
	 */
	UsbEndpoint outEndpoint;
	/**
	 * otg 管理器
	 */
	UsbManager usbManager;
	/**
	 * IO read thrad ,独立线程循环读usb
	 */
	private static UsbReadThread ioThread;

	/**
	 * Default match ids; setVidPid replaces them, and the change takes effect on the next
	 * connectDevice.
	 */
	private int vendorId = 0x5000;
	private int productId = 0x0500;

	private final byte[] cmdFindCard = {0x20, 0x01};
	private final byte[] cmdSelectCard = {0x20, 0x02};
	private final byte[] cmdReadSbk = {0x12, 0x00};
	private final byte[] cmdReadM1 = {0x01, 0x00};
	/**
	 * 2 while connected and 0 otherwise; no other value is assigned in this class.
	 */
	private int otgState = 0;
	/**
	 * 1 for find, 2 for select, 3 for read; handleDataWithCA stores the reply by this value and
	 * resets it to 0.
	 */
	private int commandState;
	private byte[] resultA;
	private byte[] resultB;
	byte[] m1Data;



	private OtgReadClient() {
	}


	private int initDevice() {

		int ret = 0;
		// Returns 217 without a connection; otherwise it returns the authorisation status, and on
		// 0 it waits with launchLatch(15).
		if (otgState != 2) {
			return 217;
		}
		LogUtils.i("连接设备成功");
		ret = checkReadClientStatus();//验证授权
		if (ret == 0) {//检查授权为成功时候开始认证

			clientGetTerminalID();
			retIDCard = new IDCardItem(2);
			launchLatch(15);
		}

		return ret;
	}


	/**
	 * 寻卡
	 *
	 * @return
	 */
	private int findCard() {
		int ret = 0;
		// handleDataWithCA keeps the first 3 reply bytes in resultA; the result is resultA[2], or
		// 2 when no reply was stored by the time launchLatch(5) returns.
		commandState = 1;
		resultA = null;
		byte[] p1 = getCommandA(cmdFindCard);
		doInBackground(p1);
		launchLatch(5);
		if (Arrays.equals(new byte[]{}, resultA)) {
			ret = 0;
		} else {
			if (resultA != null) {
				ret = resultA[2];
			} else {
				ret = 2;
			}
		}
		return ret;
	}

	/**
	 * 选卡
	 *
	 * @return
	 */
	private int selectCard() {
		int ret = 0;
		// Same pattern as findCard, using state 2 and resultB.
		commandState = 2;
		resultB = null;
		doInBackground(getCommandA(cmdSelectCard));
		launchLatch(5);
		if (Arrays.equals(new byte[]{}, resultB)) {
			ret = 0;
		} else {
			if (resultB != null) {
				ret = resultB[2];
			} else {
				ret = 2;
			}
		}
		return ret;
	}

	public static OtgReadClient getInstance() {
		if (instance == null) {
			instance = new OtgReadClient();
		}
		return instance;

	}


	@Override
	protected int checkConAvailable() {
		// 217 unless connectDevice has set the connected state.
		if (otgState != 2) {
			return 217;
		} else {
			return 0;
		}
	}

	public int checkLCDStatus() {
		int r = 0;
		if (otgState != 2) {
			r = 217;
		} else {
			byte[] recv = new byte[]{};
			// Copies zero bytes, so the 64 bytes sent are whatever sendBuffer holds; the method
			// returns 0 without waiting for a reply.
			System.arraycopy(recv, 0, sendBuffer, 0, recv.length);
			ioThread.sendCommand(sendBuffer);
		}
		return r;
	}


	/**
	 * 连接otg
	 *
	 * @return
	 */
	public int connectDevice(Context ctx) {
		// Codes: 217 when no USB device is attached, 219 when none matches the ids, 218 without
		// permission, and otherwise 0.
		int ret = 0;
		context = ctx;
		usbDevice = null;
		UsbDevice dev;
		LogUtils.i("");
		usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		if (deviceList.size() > 0) {
			LogUtils.i("get device  list  = " + deviceList.size());
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				dev = deviceIterator.next();
				LogUtils.i("" + dev.getVendorId() + "\t pid: " + dev.getProductId());
				// The first device matching both ids wins.
				if (dev.getVendorId() == vendorId && dev.getProductId() == productId) {
					usbDevice = dev;
					break;
				}
			}
			if (usbDevice != null && (usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId)) {
				int epnum = 0;
				LogUtils.i("get device.getInterfaceCount = " + usbDevice.getInterfaceCount());
				interfaces = new UsbInterface[usbDevice.getInterfaceCount()];
				for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
					interfaces[i] = usbDevice.getInterface(i);
					LogUtils.i("usbinterface[" + i + "].getEndpointCount() = "
							+ interfaces[i].getEndpointCount());
					// Every endpoint of every interface is scanned, so the last IN and the last
					// OUT endpoint found are the ones kept.
					for (epnum = 0; epnum < interfaces[i].getEndpointCount(); epnum++) {
						UsbEndpoint ep = interfaces[i].getEndpoint(epnum);
						LogUtils.i("endpoint[" + i + "][" + epnum
								+ "].getDirection() = " + ep.getDirection());
						if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
							inEndpoint = ep;
							LogUtils.i("usbIn address= " + inEndpoint.getAddress());
						} else {
							outEndpoint = ep;
							LogUtils.i("usbOut address= "
									+ outEndpoint.getAddress());
						}
					}
				}
				PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0,
						new Intent("com.android.example.USB_PERMISSION"), 0);
				// Android's permission request is asynchronous, so the check below can still fail
				// on the first call and return 218 until the user grants access.
				if (!usbManager.hasPermission(usbDevice)) {
					usbManager.requestPermission(usbDevice, mPermissionIntent);
				}
				if (!usbManager.hasPermission(usbDevice)) {
					ret = 218;
				} else {
					// The reader thread is started only from the disconnected state, so repeated
					// calls while connected start no second reader.
					if (otgState == 0) {
						otgState = 2;
						ioThread = new UsbReadThread(this);
						ioThread.start();
						//check device type
						DeviceInfo deviceInfo = getDeviceInfo();
						if (deviceInfo != null && deviceInfo.deviceType.contains("")) {
							LogUtils.i("");
						} else {
							// Polls only while usbConnection is non-null.
							StatusPollThread statusThread = new StatusPollThread(this);
							statusThread.start();
						}
					}
				}
			} else {
				ret = 219;
			}

		} else {
			// set return msg
			ret = 217;
		}
		return ret;
	}

	@Override
	public void disconnect() {
		// The receiver is unregistered once, guarded by the flag, before the USB connection is
		// closed.
		super.disconnect();
		if (receiverRegistered) {
			receiverRegistered = false;
			context.unregisterReceiver(detachReceiver);
		}
		disconnectOtg();
	}

	/**
	 * 关闭otg
	 *
	 * @return
	 */
	public boolean disconnectOtg() {
		boolean r = false;
		// Closing the connection nulls usbConnection, which ends the loops in both the reader and
		// the poll thread.
		if (otgState == 2 && ioThread != null) {
			ioThread.closeConnection();
			ioThread = null;
			otgState = 0;
			r = true;
		}

		return r;
	}


	@Override
	protected synchronized void doInBackground(byte[] params) {
		System.arraycopy(params, 0, sendBuffer, 0, params.length);
		ioThread.sendCommand(sendBuffer);
	}

	public int getOtgState() {
		return otgState;
	}

	@Override
	protected void handleDataWithCA(byte[] ret, int len) {

		super.handleDataWithCA(ret, len);

		// Runs on the reader thread: find and select keep the first 3 bytes, while a read builds
		// the item from the full reply when it is longer than 1000 bytes and otherwise from byte 2
		// as a code.
		if (commandState == 1) {
			resultA = Arrays.copyOf(ret, 3);
			commandState = 0;
		} else if (commandState == 2) {
			resultB = Arrays.copyOf(ret, 3);
			commandState = 0;
		} else if (commandState == 3) {
			if (len > 1000) {
				retIDCard = new IDCardItem(ret);
			} else {
				retIDCard = new IDCardItem(ret[2]);
			}
			commandState = 0;
		}
	}


	public int init(Context ctx, String account, int certType, String url, String terminal) {
		return init(ctx, account, certType, url, terminal, true);
	}

	public int init(Context ctx, String account, int certType, String url, String terminal, boolean isMock) {
		int r = super.init(instance, ctx, account, certType, url, terminal, isMock);
		// The detach receiver is registered only after a successful init, and the flag lets
		// disconnect unregister it.
		if (r == 0) {
			receiverRegistered = true;
			IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
			context.registerReceiver(detachReceiver, filter);
		}
		return r;
	}


	public IDCardItem readCardWithSync() {
		int ret;
		retIDCard = null;
		// Mirrors the NFC flow: a nonzero initDevice code becomes the item, and notifyResult runs
		// in both cases.
		ret = initDevice();
		if (ret != 0) {
			retIDCard = new IDCardItem(ret);
		}
		notifyResult(retIDCard);
		return retIDCard;
	}

	@Override
	protected void returnData(IDCardItem item) {
		super.returnData(item);
	}

	public void setVidPid(int vid, int pid) {
		this.vendorId = vid;
		this.productId = pid;
	}


	public IDCardItem readCertWithoutNet() {
		int ret = 0;
		retIDCard = null;
		ret = checkConAvailable();
		if (ret != 0) {
			retIDCard = new IDCardItem(ret);
		} else {
			//search card
			ret = findCard();
			LogUtils.i("searchIDCardWithoutNet " + ret);
			// A find result of 2 is retried once; the read is sent whatever the find or select
			// result.
			if (ret == 2) {
				LogUtils.w("searchIDCardWithoutNet Timeout ");
				ret = findCard();//try again
			}
			//select card
			ret = selectCard();
			LogUtils.i("selectIDCardWithoutNet " + ret);
			commandState = 3;
			// This code-2 item is what returns if no read reply arrives within launchLatch(5).
			retIDCard = new IDCardItem(2);
			doInBackground(getCommandA(cmd_read_with_fp));
			launchLatch(5);
		}
		if (retIDCard == null) {
			retIDCard = new IDCardItem(ret);
		}
		return retIDCard;
	}


	/**
	 * 读取M1卡
	 *
	 * @return
	 */
	public byte[] readM1Card() {
		if (checkConAvailable() == 0) {
			// The reader thread stores the 0x60 frame's payload in m1Data and cancels the latch;
			// the method returns null without a connection or a reply.
			byte[] cmdIn = getCommandA_pre(cmdReadM1, (byte) 0x60);
			m1Data = null;
			doInBackground(cmdIn);
			launchLatch(5);
		}
		return m1Data;
	}


	/**
	 * 读 sbk
	 */
	public void readSBKWith8310() {
		int ret = checkConAvailable();
		if (ret == 0) {
			byte[] param1 = getCommandA(cmdReadSbk);
			// Byte 4 of the built command is overwritten with 0x50; the reply is handled on the
			// reader thread and nothing is returned here.
			param1[4] = (byte) 0x50;
			doInBackground(param1);
			launchLatch(5);
		}
	}

}
