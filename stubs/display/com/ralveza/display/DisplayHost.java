/*
 * The host's part, for the tests and the example: plugs a device into Robolectric's UsbManager,
 * answers the USB permission request as the user would, and waits for broadcasts.
 */
package com.ralveza.display;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

public class DisplayHost
{
	public static final int INTERFACE_CDC_DATA = UsbConstants.USB_CLASS_CDC_DATA;
	public static final int INTERFACE_VENDOR = UsbConstants.USB_CLASS_VENDOR_SPEC;
	/** An interface with an interrupt endpoint and no bulk ones. */
	public static final int INTERFACE_NO_BULK = -1;

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static UsbManager usbManager()
	{
		return (UsbManager) context().getSystemService(Context.USB_SERVICE);
	}

	/** Attaches a device with one interface of the given kind. */
	public static UsbDevice attach(int vid, int pid, int interfaceKind)
	{
		Parcelable[] endpoints;
		if (interfaceKind == INTERFACE_NO_BULK)
		{
			endpoints = new Parcelable[] { new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10) };
		}
		else
		{
			endpoints = new Parcelable[] {
					new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
					new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) };
		}
		UsbInterface intf = new UsbInterface(0, 0, "serial",
				interfaceKind == INTERFACE_NO_BULK ? UsbConstants.USB_CLASS_COMM : interfaceKind, 0, 0);
		intf.setEndpoints(endpoints);
		UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { intf });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "maker", "display", "1.0",
				new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub()
				{
					@Override
					public String getSerial(String packageName)
					{
						return "0001";
					}
				});
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** The user's answer to the permission request. */
	public static void answerPermission(boolean granted)
	{
		context().sendBroadcast(new Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the action has been broadcast, waiting up to two seconds for it. */
	public static boolean await(String action)
	{
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (broadcast(action))
			{
				return true;
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return false;
	}

	/** Whether the action has been broadcast so far. */
	public static boolean broadcast(String action)
	{
		// A snapshot: ConnectionThread adds to the list from its own thread.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0]))
		{
			if (action.equals(intent.getAction()))
			{
				return true;
			}
		}
		return false;
	}
}
