/*
 * Replacement for the USB serial driver library, written for this project from its callers:
 * that library is served by no registry the build reaches. An app builds against the real one.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/**
 * A CDC-ACM port: data moves on the CDC data interface, and the line coding goes to the
 * communication interface, or to the data interface where the device has none.
 */
public class CDCSerialDevice extends UsbSerialDevice
{
	CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection, UsbInterface dataInterface)
	{
		super(connection, dataInterface, controlInterfaceId(device, dataInterface));
	}

	private static int controlInterfaceId(UsbDevice device, UsbInterface dataInterface)
	{
		for (int i = 0; i < device.getInterfaceCount(); i++)
		{
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
			{
				return device.getInterface(i).getId();
			}
		}
		return dataInterface.getId();
	}
}
