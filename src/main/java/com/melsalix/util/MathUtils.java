package com.melsalix.util;

/**
 * Math utilities.
 */
public class MathUtils {

    /**
     * Test if a number is a power of two.
     *
     * @param number number in question
     * @exception IllegalArgumentException number is not positive
     * @return true if the number is a power of two
     */
    public static boolean checkPowerOfTwo(int number) {
        // Zero is refused because 0 & -1 is 0, so it would pass as a power of two.
        if  (number <= 0) {
            throw new IllegalArgumentException("number: " + number);
        }

        // n & (n - 1) clears the lowest set bit: 8 & 7 = 0, but 6 & 5 = 4.
        return (number & (number - 1)) == 0;
    }
}
