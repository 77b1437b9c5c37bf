/*
 * Long helpers that tolerate nulls: min skips null entries, and diff returns null unless both
 * operands are present.
 */
package com.quarano.vega.utils;

public class MathUtil {

	public static Long min(Long... values) {
		Long min = null;
		for( Long val : values ) {
			if( min == null || ( val != null && min > val ) ) {
				min = val;
			}
		}
		return min;
	}
	
	public static Long diff(Long val1, Long val2) {
		return val1 != null && val2 != null ? val1 - val2 : null;
	}
}
