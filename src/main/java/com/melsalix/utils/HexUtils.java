/*
 * Converts integer primitives to fixed-width uppercase hex strings and parses hex strings back.
 * Each toHexString shifts one nibble at a time down from the top and looks it up in hexchar,
 * zero-padding to two digits per byte: 2 for byte, 4 for char and short, 8 for int, 16 for long.
 * The parsers upper-case the input and read digits right to left, OR-ing each nibble into place
 * through the private toByte(char).
 */
package com.melsalix.utils;

public class HexUtils {
    /**
     * Indexed by a nibble value in the range 0–15.
     */
    private final static char[] hexchar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static String toHexString(byte value) {
        // >>> promotes the byte to an int with sign extension first, but & 0x0f keeps only the
        // wanted nibble, so -1 (bits 0xFF) gives "FF".
        return new StringBuffer().append(hexchar[(int)((value >>> 4) & 0x0f)]).append(hexchar[(int)(value & 0x0f)]).toString();
    }

    /**
     * There is no bounds check: the array must hold offset+len bytes or indexing throws; a len of
     * 0 returns "".
     */
    public static String toHexString(byte[] array, int offset, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<len;i++) {
            sb.append(toHexString(array[offset+i]));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] array, int len) {
        return toHexString(array, 0, len);
    }

    public static String toHexString(char value) {
        return new StringBuffer().append(hexchar[(int)((value >>> 12) & 0x0f)])
                .append(hexchar[(int)((value >>> 8) & 0x0f)])
                .append(hexchar[(int)((value >>> 4) & 0x0f)])
                .append(hexchar[(int)(value & 0x0f)]).toString();
    }

    /**
     * The short is sign-extended to an int, but only its low 16 bits are read, so -1 gives "FFFF".
     */
    public static String toHexString(short value) {
        return new StringBuffer().append(hexchar[(int)((value >>> 12) & 0x0f)])
                .append(hexchar[(int)((value >>> 8) & 0x0f)])
                .append(hexchar[(int)((value >>> 4) & 0x0f)])
                .append(hexchar[(int)(value & 0x0f)]).toString();
    }

    public static String toHexString(int value) {
        return new StringBuffer().append(hexchar[(int)((value >>> 28) & 0x0f)])
                .append(hexchar[(int)((value >>> 24) & 0x0f)])
                .append(hexchar[(int)((value >>> 20) & 0x0f)])
                .append(hexchar[(int)((value >>> 16) & 0x0f)])
                .append(hexchar[(int)((value >>> 12) & 0x0f)])
                .append(hexchar[(int)((value >>> 8) & 0x0f)])
                .append(hexchar[(int)((value >>> 4) & 0x0f)])
                .append(hexchar[(int)(value & 0x0f)]).toString();
    }

    public static String toHexString(long value) {
        return new StringBuffer().append(hexchar[(int)((value >>> 60) & 0x0f)])
                .append(hexchar[(int)((value >>> 56) & 0x0f)])
                .append(hexchar[(int)((value >>> 52) & 0x0f)])
                .append(hexchar[(int)((value >>> 48) & 0x0f)])
                .append(hexchar[(int)((value >>> 44) & 0x0f)])
                .append(hexchar[(int)((value >>> 40) & 0x0f)])
                .append(hexchar[(int)((value >>> 36) & 0x0f)])
                .append(hexchar[(int)((value >>> 32) & 0x0f)])
                .append(hexchar[(int)((value >>> 28) & 0x0f)])
                .append(hexchar[(int)((value >>> 24) & 0x0f)])
                .append(hexchar[(int)((value >>> 20) & 0x0f)])
                .append(hexchar[(int)((value >>> 16) & 0x0f)])
                .append(hexchar[(int)((value >>> 12) & 0x0f)])
                .append(hexchar[(int)((value >>> 8) & 0x0f)])
                .append(hexchar[(int)((value >>> 4) & 0x0f)])
                .append(hexchar[(int)(value & 0x0f)]).toString();
    }

    /**
     * For example, "1f" becomes "1F": i=0 reads 'F', giving 15<<0; i=1 reads '1', giving 1<<4; the
     * result is 0x1F. The compound |= narrows the result back to byte.
     */
    public static byte toByte(String s) {
        s = s.toUpperCase();
        byte ret=0;
        for (int i=0;i<s.length();i++) {
            ret |= (toByte(s.charAt(s.length()-i-1)) & 0x0f) << (i*4);
        }
        return ret;
    }
    public static char toChar(String s) {
        s = s.toUpperCase();
        char ret=0;
        for (int i=0;i<s.length();i++) {
            ret |= (toByte(s.charAt(s.length()-i-1)) & 0x0f) << (i*4);
        }
        return ret;
    }

    public static short toShort(String s) {
        s = s.toUpperCase();
        short ret=0;
        for (int i=0;i<s.length();i++) {
            ret |= (toByte(s.charAt(s.length()-i-1)) & 0x0f) << (i*4);
        }
        return ret;
    }

    public static int toInt(String s) {
        s = s.toUpperCase();
        int ret=0;
        for (int i=0;i<s.length();i++) {
            ret |= (toByte(s.charAt(s.length()-i-1)) & 0x0f) << (i*4);
        }
        return ret;
    }

    public static long toLong(String s) {
        s = s.toUpperCase();
        long ret=0;
        for (int i=0;i<s.length();i++) {
            // The cast to long comes before the shift so that shifts of up to 60 bits act on 64
            // bits; an int shift count would wrap modulo 32.
            ret |= (((long)(toByte(s.charAt(s.length()-i-1)) & 0x0f)) << (i*4));
        }
        return ret;
    }

    /**
     * Expects uppercase digits, which is why every public parser upper-cases first; any other
     * character, such as 'G' or '-', counts as digit 0.
     */
    private static byte toByte(char c) {
        byte b;
        switch (c) {
            case '0': b = 0; break;
            case '1': b = 1; break;
            case '2': b = 2; break;
            case '3': b = 3; break;
            case '4': b = 4; break;
            case '5': b = 5; break;
            case '6': b = 6; break;
            case '7': b = 7; break;
            case '8': b = 8; break;
            case '9': b = 9; break;
            case 'A': b = 10; break;
            case 'B': b = 11; break;
            case 'C': b = 12; break;
            case 'D': b = 13; break;
            case 'E': b = 14; break;
            case 'F': b = 15; break;
            default: b = 0; break;
        }
        return b;

    }
}
