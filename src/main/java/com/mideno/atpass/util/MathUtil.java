package com.mideno.atpass.util;

/**
 * Integer arithmetic helpers.
 */
public class MathUtil {
	/**
	 * base raised to a non-negative exponent, in long arithmetic.
	 *
	 * @param base
	 * @param exponent
	 * @return
	 */
	public static long pow( long base, int exponent ) {
		long result = 1;
		for ( int i = 0; i < exponent; i++ ) {
			result *= base;
		}
		return result;
	}
}
