package net.sf.meltalor.util;

/**
 * 数字转换,无法转换时返回null
 *
 */
public final class NumberUtil {

	private NumberUtil() { }

	public static Integer parseInteger(Object value) {
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Double parseDouble(Object value) {
		if (value == null) {
			return null;
		}
		try {
			return Double.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
