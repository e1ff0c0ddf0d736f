package com.ralveza.example;

import com.ralveza.commands.Dsp220API;
import com.ralveza.display.DisplayHost;
import com.ralveza.display.ShadowDisplayConnection;
import com.ralveza.io.UsbSerialAPI;
import com.ralveza.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Drives the display as an app would, with the display stand-in on the cable.
 * Run with: mvn -B -q test -Dtest=Dsp220Example [-Dtext=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplayConnection.class)
public class Dsp220Example
{
	@Test
	public void run()
	{
		// The host's part: the display is plugged in, and the user accepts the permission request.
		DisplayHost.attach(0x0483, 0x5740, DisplayHost.INTERFACE_CDC_DATA);
		// The permission answer arrives as a broadcast, so the API that registers to receive it is
		// created first.
		Dsp220API display = new Dsp220API(DisplayHost.context());
		DisplayHost.answerPermission(true);
		// The port opens on another thread. Commands sent before READY return false and send no
		// frame.
		if (!DisplayHost.await(UsbSerialAPI.ACTION_USB_READY))
		{
			throw new IllegalStateException("the display did not become ready");
		}

		display.DSP_Init();
		display.DSP_ClearScreen();
		display.DSP_Dispay(System.getProperty("text", "Добро пожаловать!"), "cp866");
		display.DSP_Dispay_At("Total: 12.50", "ASCII", 2, 1);

		// Each reply is queued before its query, because the connection answers with queued
		// replies only.
		ShadowDisplayConnection.queueReply("DSP-220\0".getBytes());
		String model = display.DSP_GetModel();
		ShadowDisplayConnection.queueReply(new byte[] { 0x12, 0x0E });
		// With these two bytes queued, this returns 16, as firmwareVersionQuery expects.
		int version = display.DSP_GetFirmwareVersion_VFD();

		for (byte[] frame : ShadowDisplayConnection.received())
		{
			System.out.println("frame: " + ByteUtils.bytesToHexString(frame));
		}
		System.out.println("model: " + model);
		System.out.println("firmware version: " + version);
	}
}
