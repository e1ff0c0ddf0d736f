/*
 * Stand-in for the display on the cable: a Robolectric shadow of UsbDeviceConnection, for the
 * tests and the example. It keeps what reaches the display and answers only with replies that
 * its caller queued; it makes up none of its own.
 */
package com.ralveza.display;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowDisplayConnection extends ShadowUsbDeviceConnection
{
	private static final List<byte[]> received = new ArrayList<byte[]>();
	private static final LinkedBlockingDeque<byte[]> replies = new LinkedBlockingDeque<byte[]>();
	private static volatile byte[] lineCoding;
	private static volatile boolean refuseClaim;

	/** Forgets all state; Robolectric does not reset a shadow named only in @Config, so each test calls this first. */
	public static void reset()
	{
		synchronized (received)
		{
			received.clear();
		}
		replies.clear();
		lineCoding = null;
		refuseClaim = false;
	}

	/** Each transfer that reached an OUT endpoint, in order. */
	public static List<byte[]> received()
	{
		synchronized (received)
		{
			return new ArrayList<byte[]>(received);
		}
	}

	/** The last SET_LINE_CODING data, or null. */
	public static byte[] lineCoding()
	{
		return lineCoding;
	}

	/** Queues a reply for the IN endpoint. */
	public static void queueReply(byte[] reply)
	{
		replies.add(reply);
	}

	public static void refuseClaim()
	{
		refuseClaim = true;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force)
	{
		return !refuseClaim;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf)
	{
		return true;
	}

	/**
	 * Here every control request succeeds with its full length, and only SET_LINE_CODING data is
	 * kept. The real UsbDeviceConnection sends the request to the device and returns a negative
	 * value on failure.
	 */
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
	{
		if (requestType == 0x21 && request == 0x20)
		{
			lineCoding = Arrays.copyOf(buffer, length);
		}
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
	{
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	/**
	 * OUT keeps the bytes; IN waits up to the timeout for a queued reply, -1 when none comes.
	 * What does not fit the buffer stays queued for the next transfer.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
	{
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
		{
			synchronized (received)
			{
				received.add(Arrays.copyOfRange(buffer, offset, offset + length));
			}
			return length;
		}
		byte[] reply;
		try
		{
			reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			return -1;
		}
		if (reply == null)
		{
			return -1;
		}
		int n = Math.min(length, reply.length);
		System.arraycopy(reply, 0, buffer, offset, n);
		if (n < reply.length)
		{
			replies.addFirst(Arrays.copyOfRange(reply, n, reply.length));
		}
		return n;
	}
}
