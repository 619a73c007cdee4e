package com.melsalix.util;

public class ByteUtils {

	// 16-bit big-endian (network order), signed
	public static short toShort(byte[] b, int off) {
		// Example: bytes 0xFF 0xFE give -2 after the cast to short.
		return (short) ((b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF));
	}

	// 32-bit little-endian, as the device's codec header stores it
	public static int toLInt(byte[] b, int off) {
		// Example: bytes 01 02 03 04 give 0x04030201.
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	public static int unsignedByte(long x) {
		// Only the low 8 bits are kept, so 0x1FF gives 255.
		return (int) (x & 0xFF);
	}

	// "00:11:22:33:44:55" (or '-' / blank separated) or "001122334455" to bytes
	public static byte[] toBytes(String s, int radix) throws IllegalArgumentException {
		String[] parts = s.split("[:\\-\\s]+");
		if (parts.length == 1) {
			// An odd length leaves a one-digit last part: "abc" gives "ab" and "c".
			parts = new String[(s.length() + 1) / 2];
			for (int i = 0; i < parts.length; i++) parts[i] = s.substring(2 * i, Math.min(s.length(), 2 * i + 2));
		}
		byte[] out = new byte[parts.length];
		// Values over 127 wrap to negative bytes ("ff" gives -1), and values over 255 keep only
		// their low 8 bits.
		for (int i = 0; i < parts.length; i++) out[i] = (byte) Integer.parseInt(parts[i], radix);
		return out;
	}
}
