package net.sf.meltalor.util;

/**
 * 字符转换
 *
 */
public final class CharConvert {

	private CharConvert() { }

	/**
	 * 全角字符转为半角字符(单字节字符集)
	 * @param text
	 * @return
	 */
	public static String toSBCS(String text) {
		if (text == null) {
			return null;
		}
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\u3000') {
				chars[i] = ' ';
			} else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
				chars[i] = (char) (chars[i] - 0xFEE0);
			}
		}
		return new String(chars);
	}
}
