package com.ralveza.utils;

import java.util.HashMap;
import java.util.Map;

public class CharsetMap
{
	/**
	 * The upper half of code page 866, one row of 16 chars for each high nibble 0x8 .. 0xF.
	 * ASCII is not listed: callers fall back to the char's own byte.
	 */
	private static final String[] CP866_UPPER_HALF = {
		"АБВГДЕЖЗИЙКЛМНОП", // 0x80
		"РСТУФХЦЧШЩЪЫЬЭЮЯ", // 0x90
		"абвгдежзийклмноп", // 0xA0
		"░▒▓│┤╡╢╖╕╣║╗╝╜╛┐", // 0xB0
		"└┴┬├─┼╞╟╚╔╩╦╠═╬╧", // 0xC0
		"╨╤╥╙╘╒╓╫╪┘┌█▄▌▐▀", // 0xD0
		"рстуфхцчшщъыьэюя", // 0xE0
		"ЁёЄєЇїЎў°∙·√№¤■\u00A0", // 0xF0
	};

	/** Maps a one-char String to its CP866 byte. */
	public static final Map<String, Byte> cp866Map = new HashMap<String, Byte>();

	static
	{
		// Every row must hold exactly 16 chars, or charAt throws while the class loads.
		for (int row = 0; row < CP866_UPPER_HALF.length; row++)
		{
			for (int col = 0; col < 16; col++)
			{
				// Row 7, col 0 ('Ё') gives 0x80 + 112 + 0 = 0xF0. As a byte that value is
				// negative.
				cp866Map.put(String.valueOf(CP866_UPPER_HALF[row].charAt(col)), (byte) (0x80 + row * 16 + col));
			}
		}
	}
}
