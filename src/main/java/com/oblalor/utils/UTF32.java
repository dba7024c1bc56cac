package com.oblalor.utils;

public class UTF32
{
	/**
	 * Builds the string of the given Unicode code points; those above 0xFFFF become surrogate pairs.
	 */
	public static String fromUTF32(Integer[] codePoints)
	{
		StringBuilder builder = new StringBuilder();
		for (Integer codePoint : codePoints)
			builder.appendCodePoint(codePoint);
		return builder.toString();
	}
}
