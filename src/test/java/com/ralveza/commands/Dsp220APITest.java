/*
 * Checks the exact bytes each Dsp220API command puts on the cable, through the shadow display
 * connection. Every test starts from a reset shadow, an attached CDC device and a granted
 * permission, then compares each OUT transfer, as uppercase hex and in order; query tests queue
 * the display's reply first and also check what a call returns when no reply comes.
 */
package com.ralveza.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralveza.display.DisplayHost;
import com.ralveza.display.ShadowDisplayConnection;
import com.ralveza.io.UsbSerialAPI;
import com.ralveza.utils.ByteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplayConnection.class)
public class Dsp220APITest
{
	private static final String SPACE = "20";

	private Dsp220API display;

	@Before
	public void connect()
	{
		// The shadow keeps its frames and replies in static fields, so without this an earlier
		// test's traffic would leak into this one.
		ShadowDisplayConnection.reset();
		DisplayHost.attach(0x0483, 0x5740, DisplayHost.INTERFACE_CDC_DATA);
		display = new Dsp220API(DisplayHost.context());
		DisplayHost.answerPermission(true);
		// Commands sent before the ready broadcast would meet a closed port, as the last test
		// shows.
		assertTrue(DisplayHost.await(UsbSerialAPI.ACTION_USB_READY));
	}

	private static List<String> frames()
	{
		List<String> frames = new ArrayList<String>();
		for (byte[] frame : ShadowDisplayConnection.received())
		{
			frames.add(ByteUtils.bytesToHexString(frame));
		}
		return frames;
	}

	private static String repeat(String s, int n)
	{
		// n NUL chars, each replaced by s: repeat("20", 18) gives 36 hex digits, that is 18
		// spaces.
		return new String(new char[n]).replace("\0", s);
	}

	@Test
	public void textFrames() throws Exception
	{
		assertTrue(display.DSP_Dispay("Ёж A", "cp866"));
		assertTrue(display.DSP_Dispay("é", "UTF-8"));
		assertTrue(display.DSP_Dispay_At("Hi", "ASCII", 2, 5));
		assertTrue(display.DSP_Dispay_UpperLineScroll("AB", "cp866"));
		// Traced: Ё is 0xF0 and ж is 0xA6 in CP866 while space and A stay ASCII; é is UTF-8 C3 A9;
		// the positioned frame carries 05 before 02, so the last argument comes first.
		assertEquals(Arrays.asList("F0A62041", "C3A9", "1F2405024869", "1B514441420D"), frames());
	}

	@Test
	public void cursorCommands()
	{
		assertTrue(display.DSP_MoveCursorLeft());
		assertTrue(display.DSP_MoveCursorRight());
		assertTrue(display.DSP_MoveCursorUp());
		assertTrue(display.DSP_MoveCursorDown());
		assertTrue(display.DSP_MoveCursorHome());
		assertTrue(display.DSP_MoveCursorEndLeft());
		assertTrue(display.DSP_MoveCursorEndRight());
		assertTrue(display.DSP_MoveCursorEnd());
		assertTrue(display.DSP_MoveCursor(2, 5));
		// DSP_MoveCursor(2, 5) sends the same 1F 24 prefix and argument order as DSP_Dispay_At,
		// with no text.
		assertEquals(Arrays.asList("08", "09", "1F0A", "0A", "0B", "0D", "1F0D", "1F42", "1F240502"), frames());
	}

	@Test
	public void screenControl()
	{
		assertTrue(display.DSP_Init());
		assertTrue(display.DSP_ClearScreen());
		assertTrue(display.DSP_ClearLine());
		assertTrue(display.DSP_Restart());
		assertTrue(display.DSP_Restore());
		assertEquals(Arrays.asList("1B40", "0C", "18", "021DAA55", "0207152727"), frames());
	}

	@Test
	public void welcomeMessagesArePadded()
	{
		assertTrue(display.DSP_SetWelMessage_1("Hi", "cp866"));
		assertTrue(display.DSP_SetWelMessage_2("Да", "cp866"));
		assertTrue(display.DSP_SetWelMessage_2_Scroll(true));
		assertTrue(display.DSP_SetWelMessage_2_Scroll(false));
		// Message 1 is padded with spaces to 20 bytes and message 2 to 60, each ended by 00: "Hi"
		// takes 2 + 18, "Да" (CP866 84 A0) takes 2 + 58.
		assertEquals(Arrays.asList(
				"020716064869" + repeat(SPACE, 18) + "00",
				"0207160784A0" + repeat(SPACE, 58) + "00",
				"0207160904",
				"0207160906"), frames());
	}

	@Test
	public void settingsCommands()
	{
		assertTrue(display.DSP_SetCommandSet(1));
		assertTrue(display.DSP_SetCharset(3));
		assertTrue(display.DSP_ChangeCharset(3));
		assertTrue(display.DSP_SetCodepage(7));
		assertTrue(display.DSP_ChangeCodepage(7));
		assertTrue(display.DSP_SetBlink(0x1E));
		assertTrue(display.DSP_SetBrightness(4));
		assertTrue(display.DSP_SetBaudRate(2));
		assertEquals(Arrays.asList("024331", "020503", "1B5203", "020607", "1B7407", "1F451E", "1F5804", "024232"),
				frames());
	}

	@Test
	public void modelQuery()
	{
		ShadowDisplayConnection.queueReply("DSP-220\0".getBytes());
		assertEquals("DSP-220", display.DSP_GetModel());
		// The single reply was used up, so the second query times out and yields ""; the first
		// reply's trailing NUL is dropped.
		assertEquals("", display.DSP_GetModel());
		assertEquals(Arrays.asList("02071601", "02071601"), frames());
	}

	@Test
	public void firmwareVersionQuery()
	{
		ShadowDisplayConnection.queueReply(new byte[] { 0x12, 0x0E });
		assertEquals(0x10, display.DSP_GetFirmwareVersion_VFD());
		assertEquals(0, display.DSP_GetFirmwareVersion_VFD());
		assertEquals(Arrays.asList("020E", "020E"), frames());
	}

	@Test
	public void nothingIsSentBeforeThePortOpens()
	{
		// Its permission is never answered, so its port stays closed: commands return false, "" or
		// 0 and no frame is sent.
		Dsp220API unopened = new Dsp220API(DisplayHost.context());
		assertFalse(unopened.DSP_Init());
		assertEquals("", unopened.DSP_GetModel());
		assertEquals(0, unopened.DSP_GetFirmwareVersion_VFD());
		assertTrue(frames().isEmpty());
	}
}
