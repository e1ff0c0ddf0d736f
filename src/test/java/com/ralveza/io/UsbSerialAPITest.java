/*
 * Checks UsbSerialAPI's connection life cycle and serial I/O against Robolectric's UsbManager and
 * the shadow display connection. Each test attaches a device through DisplayHost, builds the API,
 * answers the permission and waits for the broadcast naming the outcome: ready, no device, not
 * granted, not supported, a driver or device that will not open, or disconnected. Once open, tests
 * drive baud changes, close, writes and reads, and check the line coding and transfers the shadow
 * recorded.
 */
package com.ralveza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.ralveza.display.DisplayHost;
import com.ralveza.display.ShadowDisplayConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplayConnection.class)
public class UsbSerialAPITest
{
	/**
	 * CDC line coding for 9600 8N1: 9600 is 0x2580, sent little endian as 80 25 00 00, then one
	 * stop bit (0), no parity (0) and 8 data bits.
	 */
	private static final byte[] LINE_9600_8N1 = { (byte) 0x80, 0x25, 0, 0, 0, 0, 8 };

	@Before
	public void resetDisplay()
	{
		ShadowDisplayConnection.reset();
	}

	/**
	 * The device is attached before the API is built, and the permission answer comes only after
	 * it.
	 */
	private UsbSerialAPI connect(int vid, int pid, int interfaceKind, boolean granted)
	{
		DisplayHost.attach(vid, pid, interfaceKind);
		UsbSerialAPI api = new UsbSerialAPI(DisplayHost.usbManager(), DisplayHost.context(), "test");
		DisplayHost.answerPermission(granted);
		return api;
	}

	private UsbSerialAPI connected()
	{
		UsbSerialAPI api = connect(0x0483, 0x5740, DisplayHost.INTERFACE_CDC_DATA, true);
		assertTrue(DisplayHost.await(UsbSerialAPI.ACTION_USB_READY));
		return api;
	}

	@Test
	public void grantedPermissionOpensThePortAt9600_8N1()
	{
		UsbSerialAPI api = connected();
		assertTrue(api.isOpen());
		assertArrayEquals(LINE_9600_8N1, ShadowDisplayConnection.lineCoding());
	}

	@Test
	public void theConverterOpensToo()
	{
		// A vendor-class interface is not CDC data, so createUsbSerialDevice opens it as a plain
		// UsbSerialDevice.
		UsbSerialAPI api = connect(0x067B, 0x2303, DisplayHost.INTERFACE_VENDOR, true);
		assertTrue(DisplayHost.await(UsbSerialAPI.ACTION_USB_READY));
		assertTrue(api.isOpen());
	}

	@Test
	public void noDeviceGivesNoUsb()
	{
		UsbSerialAPI api = new UsbSerialAPI(DisplayHost.usbManager(), DisplayHost.context(), "test");
		// broadcast, not await: the no-device outcome must already be broadcast when the
		// constructor returns.
		assertTrue(DisplayHost.broadcast(UsbSerialAPI.ACTION_NO_USB));
		assertFalse(api.isOpen());
	}

	@Test
	public void unsupportedDeviceGivesNoUsb()
	{
		DisplayHost.attach(0x1234, 0x5678, DisplayHost.INTERFACE_CDC_DATA);
		new UsbSerialAPI(DisplayHost.usbManager(), DisplayHost.context(), "test");
		assertTrue(DisplayHost.broadcast(UsbSerialAPI.ACTION_NO_USB));
	}

	@Test
	public void refusedPermissionGivesNotGranted()
	{
		UsbSerialAPI api = connect(0x0483, 0x5740, DisplayHost.INTERFACE_CDC_DATA, false);
		assertTrue(DisplayHost.await(UsbSerialAPI.ACTION_USB_PERMISSION_NOT_GRANTED));
		assertFalse(api.isOpen());
	}

	@Test
	public void deviceWithoutBulkEndpointsIsNotSupported()
	{
		// The interface has only an interrupt endpoint, so createUsbSerialDevice finds no bulk
		// pair and returns null.
		UsbSerialAPI api = connect(0x0483, 0x5740, DisplayHost.INTERFACE_NO_BULK, true);
		assertTrue(DisplayHost.await(UsbSerialAPI.ACTION_USB_NOT_SUPPORTED));
		assertFalse(api.isOpen());
	}

	@Test
	public void refusedClaimGivesCdcDriverNotWorking()
	{
		// The shadow's claimInterface then returns false, so syncOpen fails before any line coding
		// is sent.
		ShadowDisplayConnection.refuseClaim();
		UsbSerialAPI api = connect(0x0483, 0x5740, DisplayHost.INTERFACE_CDC_DATA, true);
		assertTrue(DisplayHost.await(UsbSerialAPI.ACTION_CDC_DRIVER_NOT_WORKING));
		assertFalse(api.isOpen());
		// With no open port, a write reports -1.
		assertEquals(-1, api.writeDataToSerial(new byte[] { 1 }));
	}

	@Test
	public void refusedClaimOnTheConverterGivesDeviceNotWorking()
	{
		ShadowDisplayConnection.refuseClaim();
		connect(0x067B, 0x2303, DisplayHost.INTERFACE_VENDOR, true);
		// The same refused claim on the vendor-class converter yields a different broadcast than
		// the CDC case.
		assertTrue(DisplayHost.await(UsbSerialAPI.ACTION_USB_DEVICE_NOT_WORKING));
	}

	@Test
	public void detachClosesThePort()
	{
		UsbSerialAPI api = connected();
		// The detach intent carries the single attached device, taken from the manager's device
		// list.
		DisplayHost.context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, DisplayHost.usbManager().getDeviceList().values().iterator().next()));
		assertTrue(DisplayHost.await(UsbSerialAPI.ACTION_USB_DISCONNECTED));
		assertFalse(api.isOpen());
		assertEquals(-1, api.writeDataToSerial(new byte[] { 1 }));
	}

	@Test
	public void lineSettingsReachTheDevice()
	{
		UsbSerialAPI api = connected();
		assertEquals(0, api.setBaudRate(19200));
		// 19200 is 0x4B00, so the rate bytes are 00 4B 00 00; 115200 is 0x1C200, giving 00 C2 01
		// 00 below.
		assertArrayEquals(new byte[] { 0x00, 0x4B, 0, 0, 0, 0, 8 }, ShadowDisplayConnection.lineCoding());
		assertEquals(0, api.openUsbSerial(115200, 0));
		assertArrayEquals(new byte[] { 0x00, (byte) 0xC2, 0x01, 0, 0, 0, 8 }, ShadowDisplayConnection.lineCoding());
		api.closeUsbSerial();
		assertFalse(api.isOpen());
		// After close, both line calls return -1 instead of reaching the device.
		assertEquals(-1, api.setBaudRate(9600));
		assertEquals(-1, api.openUsbSerial(9600, 0));
	}

	@Test
	public void closeWithoutAPortUnregistersTheReceiver()
	{
		UsbSerialAPI api = new UsbSerialAPI(DisplayHost.usbManager(), DisplayHost.context(), "test");
		api.closeUsbSerial();
		// Closing before any permission answer still unregisters the receiver; the second close
		// checks that a repeat call does not throw.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		api.closeUsbSerial();
	}

	@Test
	public void writeSendsTheBytes()
	{
		UsbSerialAPI api = connected();
		assertEquals(0, api.writeDataToSerial(new byte[] { 0x1B, 0x40 }));
		// Each writeDataToSerial call shows up as one OUT transfer in the shadow's record.
		assertArrayEquals(new byte[] { 0x1B, 0x40 }, ShadowDisplayConnection.received().get(0));
	}

	@Test
	public void readStopsAtTheSizeAsked()
	{
		UsbSerialAPI api = connected();
		ShadowDisplayConnection.queueReply(new byte[] { 1, 2 });
		ShadowDisplayConnection.queueReply(new byte[] { 3, 4 });
		ShadowDisplayConnection.queueReply(new byte[] { 5, 6 });
		byte[] buffer = new byte[8];
		// Replies arrive as 2-byte chunks; a read of 4 gathers the first two, leaves the buffer's
		// tail at zero, and leaves {5, 6} queued for the next read.
		assertEquals(4, api.readDataFromSerial(buffer, 0, 4, 500, false, (byte) 0));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 0, 0, 0, 0 }, buffer);
		assertEquals(2, api.readDataFromSerial(buffer, 0, 2, 500, false, (byte) 0));
		assertEquals(5, buffer[0]);
	}

	@Test
	public void readStopsAtTheTerminator()
	{
		UsbSerialAPI api = connected();
		ShadowDisplayConnection.queueReply(new byte[] { 'A', 'B', 0 });
		ShadowDisplayConnection.queueReply(new byte[] { 'C' });
		// With check char 0 the read ends after 'A', 'B', 0 and counts the terminator, so it
		// returns 3 rather than 4 or 8.
		assertEquals(3, api.readDataFromSerial(new byte[8], 0, 8, 500, true, (byte) 0));
	}

	@Test
	public void readKeepsTheChunkThatCompletesItAsTheWaitEnds() throws InterruptedException
	{
		UsbSerialAPI api = connected();
		// The second chunk comes after the 1000 ms wait, within the transfer that began at 500 ms.
		Thread display = new Thread(() -> {
			try
			{
				Thread.sleep(500);
				ShadowDisplayConnection.queueReply(new byte[] { 1, 2 });
				Thread.sleep(750);
				ShadowDisplayConnection.queueReply(new byte[] { 3, 4 });
			}
			catch (InterruptedException e)
			{
			}
		});
		display.start();
		assertEquals(4, api.readDataFromSerial(new byte[8], 0, 4, 1000, false, (byte) 0));
		// Waits for the feeding thread so it cannot queue a reply into a later test.
		display.join();
	}

	@Test
	public void readTimesOutAndClearDrains()
	{
		UsbSerialAPI api = connected();
		// Nothing is queued, so the read ends with -2 after its 100 ms wait.
		assertEquals(-2, api.readDataFromSerial(new byte[4], 0, 4, 100, false, (byte) 0));
		ShadowDisplayConnection.queueReply(new byte[] { 9, 9 });
		api.clear();
		// clear() drained the queued {9, 9}, so this read times out as well.
		assertEquals(-2, api.readDataFromSerial(new byte[4], 0, 4, 100, false, (byte) 0));
	}
}
