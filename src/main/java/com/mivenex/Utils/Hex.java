package com.mivenex.Utils;

/**
 * Byte helper for fixed frames: Java byte literals stop at 0x7F.
 */
public class Hex {
	/** The low 8 bits of value as a byte, e.g. 0xFF gives (byte) -1. */
	public static byte getByte(int value) {
		return (byte) (value & 0xFF);
	}
}
