/*
 * Converts primitives to fixed-width upper-case hexadecimal text and parses such text back.
 * Formatters cut a value into 4-bit nibbles from the most significant end and look each one up in
 * a shared digit table, so a byte gives 2 characters, char and short 4, int 8 and long 16. Parsers
 * upper-case the input, walk it from the last character and OR in each digit value from the
 * private toByte(char), four bits further left per step.
 */
package com.melsalix.util;

public class HexUtils
{
	/**
	 * Indexed by a nibble value 0–15; every formatter masks with 0x0F first, so the index stays in
	 * range.
	 */
	private final static char hexchar[] = { '0', '1', '2', '3', '4', '5', '6', '7', 
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	public static String toHexString(byte hex) {
		
		StringBuffer sb = new StringBuffer();
		
		// The byte is sign-extended to int before the shift, but the mask keeps only the high
		// nibble: (byte)0xA5 becomes 0xFFFFFFA5, shifts to 0x0FFFFFFA and masks to 0xA, so the
		// result is "A5".
		sb.append( hexchar[ hex >>> 4 & 0x0F ] );
		sb.append( hexchar[ hex & 0x0F ] );
		
		return sb.toString();
	}
	
	public static String toHexString(byte[] hexData, int offset, int length) {
		
		StringBuffer sb = new StringBuffer();
		
		// Output is 2*length characters, e.g. {0x01, (byte)0xFF} gives "01FF"; length 0 gives an
		// empty string, and offset+length past the array end throws
		// ArrayIndexOutOfBoundsException.
		for(int i=0;i<length;i++) {
			sb.append( toHexString( hexData[ offset + i ] ) );
		}
		
		return sb.toString();
	}
	public static String toHexString(byte[] hexData, int length) {
		return toHexString(hexData, 0, length);
	}
	
	public static String toHexString(char hex) {
		
		StringBuffer sb = new StringBuffer();

		sb.append( hexchar[ hex >>> 12 & 0x0F ] );
		sb.append( hexchar[ hex >>> 8 & 0x0F ] );
		sb.append( hexchar[ hex >>> 4 & 0x0F ] );
		sb.append( hexchar[ hex & 0x0F ] );
		
		return sb.toString();
	}
	
	public static String toHexString(short hex) {
		StringBuffer sb = new StringBuffer();

		sb.append( hexchar[ hex >>> 12 & 0x0F ] );
		sb.append( hexchar[ hex >>> 8 & 0x0F ] );
		sb.append( hexchar[ hex >>> 4 & 0x0F ] );
		sb.append( hexchar[ hex & 0x0F ] );
		
		return sb.toString();
	}
	
	public static String toHexString(int hex) {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append( hexchar[ hex >>> 28 & 0x0F ] );
		sb.append( hexchar[ hex >>> 24 & 0x0F ] );
		sb.append( hexchar[ hex >>> 20 & 0x0F ] );
		sb.append( hexchar[ hex >>> 16 & 0x0F ] );
		sb.append( hexchar[ hex >>> 12 & 0x0F ] );
		sb.append( hexchar[ hex >>> 8 & 0x0F ] );
		sb.append( hexchar[ hex >>> 4 & 0x0F ] );
		sb.append( hexchar[ hex & 0x0F ] );
		
		return sb.toString();
	}

	public static String toHexString(long hex) {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append( hexchar[ (int) ( hex >>> 60 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 56 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 52 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 48 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 44 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 40 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 36 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 32 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 28 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 24 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 20 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 16 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 12 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 8 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex >>> 4 & 0x0F ) ] );
		sb.append( hexchar[ (int) ( hex & 0x0F ) ] );
		
		return sb.toString();
	}
	
	public static byte toByte(String hexString) {
		byte temp = 0;
		String str = hexString.toUpperCase();
		
		for(int i=0;i<str.length();i++) {
			// Digit i from the right lands at bit 4*i: for "1F", 'F' gives 15 and '1' gives 1<<4,
			// totalling 0x1F; the compound |= narrows to byte, so only the last two digits
			// survive, and an empty string returns 0.
			temp |= ( ( toByte( str.charAt( str.length() - i - 1 ) ) & 0x0F ) << (i * 4 ) ); 
		}
		
		return temp;
	}
	
	public static char toChar(String hexString) {
		char temp = 0;
		String str = hexString.toUpperCase();
		
		for(int i=0;i<str.length();i++) {
			temp |= ( ( toByte( str.charAt( str.length() - i - 1 ) ) & 0x0F ) << (i * 4 ) ); 
		}
		
		return temp;
	}
	
	public static short toShort(String hexString) {
		short temp = 0;
		String str = hexString.toUpperCase();
		
		for(int i=0;i<str.length();i++) {
			temp |= ( ( toByte( str.charAt( str.length() - i - 1 ) ) & 0x0F ) << (i * 4 ) ); 
		}
		
		return temp;
	}
	
	public static int toInt(String hexString) {
		int temp = 0;
		String str = hexString.toUpperCase();
		
		for(int i=0;i<str.length();i++) {
			// Int shift counts are taken mod 32, so a ninth digit from the right wraps onto bits
			// 0–3; "FFFFFFFF" parses to -1.
			temp |= ( ( toByte( str.charAt( str.length() - i - 1 ) ) & 0x0F ) << (i * 4 ) ); 
		}
		
		return temp;
	}

	public static long toLong(String hexString) {
		long temp = 0;
		String str = hexString.toUpperCase();
		
		for(int i=0;i<str.length();i++) {
			// Casting to long before the shift lets digits reach bits 32–63 instead of wrapping
			// mod 32 as an int shift would.
			temp |= ( (long) ( toByte( str.charAt( str.length() - i - 1 ) ) & 0x0f ) << (i * 4 ) ); 
		}
		
		return temp;
	}
	
	// expects an upper-case hex digit; anything else maps to 0
	private static byte toByte(char hex) {

		byte byCh;
		
		switch(hex)
		{
		case '0':	byCh = 0x0;	break;
		case '1':	byCh = 0x1;	break;
		case '2':	byCh = 0x2;	break;
		case '3':	byCh = 0x3;	break;
		case '4':	byCh = 0x4;	break;
		case '5':	byCh = 0x5;	break;
		case '6':	byCh = 0x6;	break;
		case '7':	byCh = 0x7;	break;
		case '8':	byCh = 0x8;	break;
		case '9':	byCh = 0x9;	break;
		case 'A':	byCh = 0xa;	break;
		case 'B':	byCh = 0xb;	break;
		case 'C':	byCh = 0xc;	break;
		case 'D':	byCh = 0xd;	break;
		case 'E':	byCh = 0xe;	break;
		case 'F':	byCh = 0xf;	break;
		default:	byCh = 0x0;	break;
		}

		return byCh;
	}

}
