/*
 * Byte conversions that mostly delegate to util.ByteUtils; only toLong reads a whole array,
 * big-endian.
 */
package com.melsalix.utils;

public class ByteUtils {

	// Big-endian (network order) value of the whole array
	public static int toInt(byte[] b) {
		// Keeps only the low 32 bits of toLong.
		return (int) toLong(b);
	}

	public static long toLong(byte[] b) {
		long v = 0;
		// Each byte shifts in at the low end, so {0x01, 0x02} gives 0x0102 = 258; past 8 bytes the
		// first ones shift out.
		for (byte x : b) v = v << 8 | (x & 0xFF);
		return v;
	}

	// Little-endian codec-header words
	public static int toLInt(byte[] b, int off) {
		return com.melsalix.util.ByteUtils.toLInt(b, off);
	}

	public static long toLLong(byte[] b, int off) {
		// The mask makes the little-endian word unsigned, so bytes FF FF FF FF give 4294967295
		// instead of -1.
		return toLInt(b, off) & 0xFFFFFFFFL;
	}

	public static int unsignedByte(long x) {
		return com.melsalix.util.ByteUtils.unsignedByte(x);
	}

	public static String toHexString(byte b) {
		return HexUtils.toHexString(b);
	}

	public static byte[] toBytes(String s, int radix) {
		return com.melsalix.util.ByteUtils.toBytes(s, radix);
	}
}
