/*
 * Treats two doubles as equal when they differ by under 0.000001, e.g. 0.1+0.2 and 0.3.
 */
package com.landania.firefly.utils;

public class NumberUtil {
	public static boolean isZero(double a, double b) {//double型的数字不能准确的比较是否相等(a-b)==0，因此按误差范围比较
		return Math.abs(a - b) < 0.000001;
	}
}
