/*
 * Builds byte command frames for a display device and sends them with the write and read methods
 * inherited from LedAPI; a method reports success as true only when write returns 0. The text
 * methods turn a string into bytes in one of two ways: through CharsetMap.cp866Map at one byte per
 * char, or through String.getBytes with the named charset. They then add escape (0x1B, 0x1F) or
 * 0x02-prefixed headers. The other methods send fixed sequences for cursor moves, clearing, reset
 * and settings, placing an integer argument as its low byte. DSP_UploadChars sends a user
 * character file in 256-byte blocks, and calls this class's own clear, display, blink and init
 * methods around the transfer. The two query methods write a request and then read the reply.
 */
package com.ralveza.commands;

import android.content.Context;

import com.ralveza.utils.ByteUtils;
import com.ralveza.utils.CharsetMap;
import com.ralveza.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Dsp220API extends LedAPI {
	
	private static final String TAG = "Dsp220API";

	public Dsp220API(Context context) {
		super(context);
	}

	/**
	 * Sends the text with no position header, so it prints wherever the cursor is. When cp is
	 * "cp866" (any case), each char becomes exactly one byte. Any other cp goes to getBytes(cp),
	 * and an unknown charset name throws UnsupportedEncodingException, an IOException, so the
	 * method returns false.
	 */
	public boolean DSP_Dispay(String data, String cp) {
		try {
			byte[] bytes = null;
			if (cp.equalsIgnoreCase("cp866"))
			{
				bytes = new byte[data.length()];
				int i;
				for (i = 0; i < data.length(); i++)
				{
					char c = data.charAt(i);
					if (CharsetMap.cp866Map.containsKey(String.valueOf(c)))
					{
						bytes[i] = CharsetMap.cp866Map.get(String.valueOf(c));
					}
					else
					{
						// A char missing from the map keeps only the first byte of its
						// default-charset encoding. A multi-byte char therefore loses its other
						// bytes, and the array length stays data.length().
						bytes[i] = String.valueOf(c).getBytes()[0];
					}
				}
			}
			else
				bytes = data.getBytes(cp); // utf-8 cp866

			if (write(bytes, 0, bytes.length, 100) != 0) {
				return false;
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Frames the text as 0x1F 0x24, then col, then row, then the encoded bytes. This is the same
	 * four-byte header DSP_MoveCursor sends, so a single write both positions the cursor and
	 * prints.
	 */
	public boolean DSP_Dispay_At(String data, String cp, int row, int col) {
		try {
			byte[] bytes = null;

			byte[] dat = null;

			if (cp.equalsIgnoreCase("cp866"))
			{
				dat = new byte[data.length()];
				int i;
				for (i = 0; i < data.length(); i++)
				{
					char c = data.charAt(i);
					if (CharsetMap.cp866Map.containsKey(String.valueOf(c)))
					{
						dat[i] = CharsetMap.cp866Map.get(String.valueOf(c));
					}
					else
					{
						dat[i] = String.valueOf(c).getBytes()[0];
					}
				}
			}
			else
				dat = data.getBytes(cp);

			bytes = new byte[dat.length + 4];

			bytes[0] = 0x1F;
			bytes[1] = 0x24;
			// For non-negative values the hex round trip returns col unchanged, for example 20 ->
			// "14" -> 20. The cast then keeps only the low 8 bits, so 300 becomes 44.
			bytes[2] = (byte) Integer.parseInt(Integer.toHexString(col), 16);
			bytes[3] = (byte) Integer.parseInt(Integer.toHexString(row), 16);

			int i;
			for (i = 0; i < dat.length; i++)
			{
				bytes[i + 4] = dat[i];
			}

			if (write(bytes, 0, bytes.length, 100) != 0) {
				return false;
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends 0x1B 0x51 0x44, then the text, then 0x0D. The array is dat.length + 4: three header
	 * bytes plus the terminator. For "AB" it holds 6 bytes and the 0x0D lands at index 5.
	 */
	public boolean DSP_Dispay_UpperLineScroll(String data, String cp) {
		try {
			byte[] bytes = null;

			byte[] dat = null;

			if (cp.equalsIgnoreCase("cp866"))
			{
				dat = new byte[data.length()];
				int i;
				for (i = 0; i < data.length(); i++)
				{
					char c = data.charAt(i);
					if (CharsetMap.cp866Map.containsKey(String.valueOf(c)))
					{
						dat[i] = CharsetMap.cp866Map.get(String.valueOf(c));
					}
					else
					{
						dat[i] = String.valueOf(c).getBytes()[0];
					}
				}
			}
			else
				dat = data.getBytes(cp);

			bytes = new byte[dat.length + 4];

			bytes[0] = 0x1B;
			bytes[1] = 0x51;
			bytes[2] = 0x44;

			int i;
			for (i = 0; i < dat.length; i++)
			{
				bytes[i + 3] = dat[i];
			}

			// After the copy loop i equals dat.length, so this fills the last slot of the array.
			bytes[i + 3] = 0x0D;

			if (write(bytes, 0, bytes.length, 100) != 0) {
				return false;
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each cursor and clear method below writes one fixed sequence and returns true only if write
	 * reports 0.
	 */
	public boolean DSP_MoveCursorLeft() {
		byte[] bytes = { 0x08 };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_MoveCursorRight() {
		byte[] bytes = { 0x09 };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}
		return true;
	}

	public boolean DSP_MoveCursorUp() {
		byte[] bytes = { 0x1F, 0x0A };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_MoveCursorDown() {
		byte[] bytes = { 0x0A };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_MoveCursorHome() {
		byte[] bytes = { 0x0B };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_MoveCursorEndLeft() {
		byte[] bytes = { 0x0D };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_MoveCursorEndRight() {
		byte[] bytes = { 0x1F, 0x0D };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_MoveCursorEnd() {
		byte[] bytes = { 0x1F, 0x42 };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Uses the same 0x1F 0x24 header as DSP_Dispay_At, with the column before the row. A negative
	 * row or col makes Integer.parseInt throw NumberFormatException on the eight-digit hex string,
	 * and this method does not catch it.
	 */
	public boolean DSP_MoveCursor(int row, int col) {

		int r = Integer.parseInt(Integer.toHexString(row), 16);
		int c = Integer.parseInt(Integer.toHexString(col), 16);

		byte[] bytes = { 0x1F, 0x24, (byte) c, (byte) r };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_Init() {
		byte[] bytes = { 0x1B, 0x40 };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_ClearScreen() {
		byte[] bytes = { 0x0C };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}
	
	public boolean DSP_ClearLine() {
		byte[] bytes = { 0x18 };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Pads str with trailing spaces to at least 20 chars, so "Hi" becomes 20 chars and a 25-byte
	 * frame: four header bytes, the data and a closing 0x00. The cp866 branch encodes only the
	 * first 20 chars. getBytes(cp) encodes the whole padded string, so in that branch a longer str
	 * gives a longer frame.
	 */
	public boolean DSP_SetWelMessage_1(String str, String cp) {
		try {
			str = String.format("%1$-20s", str);
			byte[] dat = null;
			byte[] bytes = null;

			if (cp.equalsIgnoreCase("cp866"))
			{
				dat = new byte[20];
				int i;
				for (i = 0; i < 20; i++)
				{
					char c = str.charAt(i);
					if (CharsetMap.cp866Map.containsKey(String.valueOf(c)))
					{
						dat[i] = CharsetMap.cp866Map.get(String.valueOf(c));
					}
					else
					{
						dat[i] = String.valueOf(c).getBytes()[0];
					}
				}
			}
			else
				dat = str.getBytes(cp);

			bytes = new byte[dat.length + 5];

			bytes[0] = 0x02;
			bytes[1] = 0x07;
			bytes[2] = 0x16;
			bytes[3] = 0x06;
			int i;
			for (i = 0; i < dat.length; i++)
			{
				bytes[i + 4] = dat[i];

			}

			// i equals dat.length here, so the 0x00 goes into the last of the dat.length + 5
			// slots.
			bytes[i + 4] = 0x00;

			if (write(bytes, 0, bytes.length, 100) != 0) {
				return false;
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Same layout as DSP_SetWelMessage_1, but with sub-command 0x07 and a 60-char field. Short
	 * single-byte text gives a 65-byte frame.
	 */
	public boolean DSP_SetWelMessage_2(String str, String cp) {

		try {
			str = String.format("%1$-60s", str);
			byte[] dat = null;
			byte[] bytes = null;

			if (cp.equalsIgnoreCase("cp866"))
			{
				dat = new byte[60];
				int i;
				for (i = 0; i < 60; i++)
				{
					char c = str.charAt(i);
					if (CharsetMap.cp866Map.containsKey(String.valueOf(c)))
					{
						dat[i] = CharsetMap.cp866Map.get(String.valueOf(c));
					}
					else
					{
						dat[i] = String.valueOf(c).getBytes()[0];
					}
				}
			}
			else
				dat = str.getBytes(cp);

			bytes = new byte[dat.length + 5];

			bytes[0] = 0x02;
			bytes[1] = 0x07;
			bytes[2] = 0x16;
			bytes[3] = 0x07;
			int i;
			for (i = 0; i < dat.length; i++)
			{
				bytes[i + 4] = dat[i];

			}

			bytes[i + 4] = 0x00;

			if (write(bytes, 0, bytes.length, 100) != 0) {
				return false;
			}

			return true;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The last byte is 0x04 when Scroll is true and 0x06 when it is false, because n only adds the
	 * 0x02 bit.
	 */
	public boolean DSP_SetWelMessage_2_Scroll(boolean Scroll) {
		int n = 0;

		if (Scroll)
			n = 0x00;
		else
			n = 0x02;

		byte[] bytes = new byte[5];
		bytes[0] = 0x02;
		bytes[1] = 0x07;
		bytes[2] = 0x16;
		bytes[3] = 0x09;
		bytes[4] = (byte) (0x04 | n);

		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Adds 0x30 before sending, so CmdSet 1 goes out as 0x31, the ASCII digit '1'.
	 */
	public boolean DSP_SetCommandSet(int CmdSet) {
		byte[] bytes = {
				0x02,
				0x43,
				(byte) Integer
						.parseInt(Integer.toHexString(CmdSet + 0x30), 16) };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * DSP_SetCharset and DSP_SetCodepage send a 0x02 prefix, while the Change variants send 0x1B.
	 * All four follow the prefix with the argument's low byte.
	 */
	public boolean DSP_SetCharset(int Charset) {
		byte[] bytes = { 0x02, 0x05,
				(byte) Integer.parseInt(Integer.toHexString(Charset), 16) };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_ChangeCharset(int Charset) {
		byte[] bytes = { 0x1B, 0x52,
				(byte) Integer.parseInt(Integer.toHexString(Charset), 16) };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_SetCodepage(int Codepage) {
		byte[] bytes = { 0x02, 0x06,
				(byte) Integer.parseInt(Integer.toHexString(Codepage), 16) };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_ChangeCodepage(int Codepage) {
		byte[] bytes = { 0x1B, 0x74,
				(byte) Integer.parseInt(Integer.toHexString(Codepage), 16) };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_SetBlink(int Speed) {
		byte[] bytes = { 0x1F, 0x45,
				(byte) Integer.parseInt(Integer.toHexString(Speed), 16) };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_Restart() {
		byte[] bytes = { 0x02, 0x1D, (byte) 0xAA, 0x55 };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	public boolean DSP_Restore() {
		byte[] bytes = { 0x02, 0x07, 0x15, 0x27, 0x27 };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Reads the whole file into memory. Only for dwArea 0 or 1 does it send the data, as 260-byte
	 * frames: 0x1B 0x53, an area byte (0x02 or 0x03), a block number starting at 1, then 256 data
	 * bytes. Area 0 sends 6 blocks and area 1 sends 8, so the file needs at least 1536 or 2048
	 * bytes; otherwise indexing pcoding throws ArrayIndexOutOfBoundsException. Any other dwArea
	 * returns false without writing.
	 */
	private boolean DSP_UploadChars(String lpUserCharFileName, int dwArea) {
		boolean ret = false;
		File file = null;

		try {
			file = new File(lpUserCharFileName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// A missing path, a directory or an unreadable file returns false before anything is sent.
		if (!file.exists() || !file.isFile() || !file.canRead())
			return false;

		byte[] pcoding = null;
		try {

			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] coding = new byte[1024];
			int count;
			while ((count = fis.read(coding)) > 0) {
				baos.write(coding, 0, count);
			}
			pcoding = baos.toByteArray();
			fis.close();
			baos.flush();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		int i, k;
		if (dwArea == 0 || dwArea == 1) {
			// The results of these two preparatory writes are ignored. The second one is the same
			// sequence DSP_ChangeCharset(1) builds.
			byte[] setCharsetFrame = { 0x02, 0x05, 0x52, 0x31, 0x03 };

			write(setCharsetFrame, 0, setCharsetFrame.length, 100);
			byte[] changeCharsetFrame = { 0x1B, 0x52, 0x01 };

			write(changeCharsetFrame, 0, changeCharsetFrame.length, 100);

			byte[] coding = new byte[4 + 256];
			coding[0] = 0x1B;
			coding[1] = 0x53;

			if (dwArea == 0) {
				DSP_ClearLine();
				DSP_Dispay("Downloading", "ASCII");

				coding[2] = 0x02;
				for (i = 0; i < 6; i++) 
				{
					coding[3] = (byte) (0x01 + i);
					for (k = 0; k < 256; k++) 
					{
						coding[4 + k] = pcoding[256 * i + k];
					}

					if (write(coding, 0, coding.length, 100) != 0) 
					{
						ret = false;
					} 
					else 
					{
						// ret stays false once any block has failed.
						ret = (i == 0) || ret;
					}

					// busy-wait delay between blocks
					for (int j = 0; j < 400000000; j++) {

					}
				}
				
				// The completion message, blink on, delay, blink off and DSP_Init all run whether
				// or not the blocks were sent; only the return value depends on ret.
				DSP_ClearScreen();
				DSP_Dispay("Download Complete!", "ASCII");
				DSP_SetBlink(0x1E);
				for (int j = 0; j < 300000000; j++) {

				}
				
				DSP_SetBlink(0x00);
				DSP_Init();

				if (ret) {
					return true;
				}
			} else {
				// Area 1 clears the whole screen before the progress text, whereas area 0 clears
				// only the current line.
				DSP_ClearScreen();
				DSP_Dispay("Downloading", "ASCII");
				
				coding[2] = 0x03;
				for (i = 0; i < 8; i++) {
					coding[3] = (byte) (0x01 + i);
					for (k = 0; k < 256; k++) {
						coding[4 + k] = pcoding[i * 256 + k];
					}

					if (write(coding, 0, coding.length, 100) != 0) {
						ret = false;
					} else {
						ret = (i == 0) || ret;
					}
					// busy-wait delay between blocks
					for (int j = 0; j < 400000000; j++) {

					}
				}
				
				DSP_ClearScreen();
				DSP_Dispay("Download Complete!", "ASCII");
				DSP_SetBlink(0x1E);
				
				for (int j = 0; j < 300000000; j++) {

				}
				
				DSP_SetBlink(0x00);
				
				DSP_Init();

				if (ret) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean DSP_SetBrightness(int Level) {
		byte[] bytes = { 0x1F, 0x58,
				(byte) Integer.parseInt(Integer.toHexString(Level), 16) };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Baudrate is offset by 0x30 in the same way as DSP_SetCommandSet, so 5 goes out as 0x35.
	 */
	public boolean DSP_SetBaudRate(int Baudrate) {
		byte[] bytes = {
				0x02,
				0x42,
				(byte) Integer.parseInt(Integer.toHexString(Baudrate + 0x30), 16) };
		if (write(bytes, 0, bytes.length, 100) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Sends the 0x02 0x07 0x16 0x01 query and reads up to 20 reply bytes, passing 200 as the read
	 * timeout argument. Returns an empty string if the write fails or if read returns 0 or less.
	 */
	public String DSP_GetModel() {

		byte[] bytes = new byte[4];
		byte[] buffer = new byte[20];

		bytes[0] = 0x02;
		bytes[1] = 0x07;
		bytes[2] = 0x16;
		bytes[3] = 0x01;

		if (write(bytes, 0, bytes.length, 100) != 0) {
			return "";
		}

		int len = read(buffer, 0, buffer.length, 200, true, (byte) 0x00);

		if (len > 0) 
		{
			byte[] modelBytes = ByteUtils.copy(buffer, 0, len - 1);
			// The same byte range is logged as hex and as ASCII, and the ASCII form is what gets
			// returned.
			LogUtils.i(TAG, ByteUtils.bytesToHexString(modelBytes));
			LogUtils.i(TAG, ByteUtils.bytesToAscii(modelBytes));
			return ByteUtils.bytesToAscii(modelBytes);
		}
		
		return "";

	}

	/**
	 * Sends 0x02 0x0E and reads a two-byte reply. The result is the value bytesToInt builds from
	 * the reply, second byte first, minus the value it builds from the request bytes in the same
	 * order. It returns 0 when the write fails or nothing is read, so a 0 result does not tell
	 * failure apart from a zero difference.
	 */
	public int DSP_GetFirmwareVersion_VFD() {
		byte[] bytes = new byte[2];
		byte[] buffer = new byte[2];

		bytes[0] = 0x02;
		bytes[1] = 0x0E;

		if (write(bytes, 0, bytes.length, 100) != 0) {
			return 0;
		}

		int len = read(buffer, 0, buffer.length, 200, false, (byte) 0x00);

		if (len > 0)
		{
			LogUtils.i(TAG, ByteUtils.bytesToHexString(buffer));
			int ver = ByteUtils.bytesToInt(buffer[1], buffer[0])
					- ByteUtils.bytesToInt(bytes[1], bytes[0]);
			return ver;
		}
		
		return 0;
	}
}
