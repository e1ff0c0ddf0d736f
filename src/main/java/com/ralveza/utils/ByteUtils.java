/*
 * Static byte helpers for the display code: uppercase hex dumps, big-endian int packing, sub-array
 * copies and ASCII decoding.
 */
package com.ralveza.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteUtils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String bytesToHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			// High nibble then low; the 0x0F mask drops the sign extension, so byte 0xA6 (-90)
			// gives "A6" rather than a negative index.
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * The int's four bytes, high byte first.
	 */
	public static byte[] intToBytes2(int value)
	{
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] copy(byte[] src, int from, int length)
	{
		// Arrays.copyOfRange zero-fills when from + length passes src.length, and throws only when
		// from itself lies past the end.
		return Arrays.copyOfRange(src, from, from + length);
	}

	public static String bytesToAscii(byte[] bytes)
	{
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	/**
	 * The unsigned value of two bytes, high byte first.
	 */
	public static int bytesToInt(byte high, byte low)
	{
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}
}
