/*
 * Replacement for the USB serial driver library, written for this project from its callers:
 * that library is served by no registry the build reaches. An app builds against the real one.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * A serial port on an interface with a bulk IN and a bulk OUT endpoint, set up with the
 * CDC SET_LINE_CODING request (USB CDC 1.2, PSTN subclass, 6.3.10).
 */
public class UsbSerialDevice implements UsbSerialInterface
{
	private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
	private static final int SET_LINE_CODING = 0x20;
	private static final int CONTROL_TIMEOUT = 100;

	private final UsbDeviceConnection connection;
	private final UsbInterface dataInterface;
	private final UsbEndpoint inEndpoint;
	private final UsbEndpoint outEndpoint;
	private final int controlInterfaceId;
	// dwDTERate (little endian), bCharFormat, bParityType, bDataBits: 9600 8N1
	private final byte[] lineCoding = { (byte) 0x80, 0x25, 0x00, 0x00, STOP_BITS_1, PARITY_NONE, DATA_BITS_8 };
	private int flowControl = FLOW_CONTROL_OFF;

	UsbSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface, int controlInterfaceId)
	{
		this.connection = connection;
		this.dataInterface = dataInterface;
		this.inEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
		this.outEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
		this.controlInterfaceId = controlInterfaceId;
	}

	/**
	 * A CDCSerialDevice when an interface of class CDC data has a bulk IN and a bulk OUT
	 * endpoint, else a plain device on the first other interface that has both, else null.
	 */
	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection)
	{
		// This stub chooses by interfaces only. The library first picks a chip driver by vendor
		// and product ID, so 0x067B/0x2303 gets its PL2303 driver there.
		UsbInterface other = null;
		for (int i = 0; i < device.getInterfaceCount(); i++)
		{
			UsbInterface intf = device.getInterface(i);
			if (bulkEndpoint(intf, UsbConstants.USB_DIR_IN) == null || bulkEndpoint(intf, UsbConstants.USB_DIR_OUT) == null)
			{
				continue;
			}
			if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
			{
				return new CDCSerialDevice(device, connection, intf);
			}
			if (other == null)
			{
				other = intf;
			}
		}
		return other == null ? null : new UsbSerialDevice(connection, other, other.getId());
	}

	private static UsbEndpoint bulkEndpoint(UsbInterface intf, int direction)
	{
		for (int i = 0; i < intf.getEndpointCount(); i++)
		{
			UsbEndpoint endpoint = intf.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction)
			{
				return endpoint;
			}
		}
		return null;
	}

	/**
	 * This stub only claims the interface and sends the line coding. The library's CDC driver also
	 * sends SET_CONTROL_LINE_STATE.
	 */
	@Override
	public boolean syncOpen()
	{
		if (!connection.claimInterface(dataInterface, true))
		{
			return false;
		}
		sendLineCoding();
		return true;
	}

	@Override
	public void syncClose()
	{
		connection.releaseInterface(dataInterface);
		connection.close();
	}

	@Override
	public int syncWrite(byte[] buffer, int timeout)
	{
		return connection.bulkTransfer(outEndpoint, buffer, buffer.length, timeout);
	}

	@Override
	public int syncRead(byte[] buffer, int timeout)
	{
		return connection.bulkTransfer(inEndpoint, buffer, buffer.length, timeout);
	}

	@Override
	public void setBaudRate(int baudRate)
	{
		lineCoding[0] = (byte) baudRate;
		lineCoding[1] = (byte) (baudRate >>> 8);
		lineCoding[2] = (byte) (baudRate >>> 16);
		lineCoding[3] = (byte) (baudRate >>> 24);
		sendLineCoding();
	}

	@Override
	public void setDataBits(int dataBits)
	{
		lineCoding[6] = (byte) dataBits;
		sendLineCoding();
	}

	@Override
	public void setStopBits(int stopBits)
	{
		lineCoding[4] = (byte) stopBits;
		sendLineCoding();
	}

	@Override
	public void setParity(int parity)
	{
		lineCoding[5] = (byte) parity;
		sendLineCoding();
	}

	/**
	 * Keeps the mode: the line coding carries no flow control.
	 */
	@Override
	public void setFlowControl(int flowControl)
	{
		this.flowControl = flowControl;
	}

	private void sendLineCoding()
	{
		connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, controlInterfaceId,
				lineCoding, lineCoding.length, CONTROL_TIMEOUT);
	}
}
