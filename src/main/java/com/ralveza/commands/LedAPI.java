package com.ralveza.commands;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.ralveza.io.UsbSerialAPI;
import com.ralveza.utils.ByteUtils;

/**
 * Connects the display through UsbSerialAPI and carries the commands' bytes to and from it.
 */
public class LedAPI {

	private final UsbSerialAPI usbSerialAPI;

	public LedAPI(Context context) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		usbSerialAPI = new UsbSerialAPI(usbManager, context, context.getPackageName());
	}

	/**
	 * Sends data[offset .. offset+length) and returns writeDataToSerial's code: 0 when sent.
	 */
	public int write(byte[] data, int offset, int length, int timeout) {
		// Only data[offset .. offset+length) is sent. A range past the array's end is padded with
		// zero bytes rather than failing.
		return usbSerialAPI.writeDataToSerial(ByteUtils.copy(data, offset, length));
	}

	/**
	 * Returns the byte count, or -2 when nothing arrives within waitTime. With isCheckChar set,
	 * the read stops after checkChar.
	 */
	public int read(byte[] readBuffer, int offsetSize, int readSize, int waitTime, boolean isCheckChar, byte checkChar) {
		return usbSerialAPI.readDataFromSerial(readBuffer, offsetSize, readSize, waitTime, isCheckChar, checkChar);
	}
}
