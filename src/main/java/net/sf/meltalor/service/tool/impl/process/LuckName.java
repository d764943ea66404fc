/*
 * Looks up fortune text from a remote site for a number, one Chinese name, or a pair of names.
 * getLuck chooses the query from the argument count and from whether a single argument is all
 * digits. Each query sends form fields and a fixed set of browser-like headers through
 * StringHtml.downloadHtml with gb2312 as both charset arguments. It then cuts one block out of the
 * returned HTML between fixed markers and reduces it to text with StringHtml.parseHtmlForFy, and
 * the number and pair queries share the same cut.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.meltalor.util.StringHtml;

public class LuckName {

	// 电话 http://www.name321.com/chest/tel.php
	// 姓名 http://www.name321.com/name2.php
	// 配对 http://www.name321.com/chest/love.php

	private Pattern NUMBER_PATTERN = Pattern.compile("\\d{1,}");

	public String getLuck(String[] args) throws Exception {
		if (args.length == 0) {
			throw new IllegalArgumentException("请输入正确的参数");
		}
		// With two or more arguments only the first two are used, as a pair of names.
		if (args.length == 1) {
			if (NUMBER_PATTERN.matcher(args[0]).matches()) {
				return getNumberLuck(args[0]);
			} else {
				return getName1Luck(args[0]);
			}
		} else {
			return getName2Luck(args[0], args[1]);
		}
	}

	private String getNumberLuck(String number) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		Map<String, String> properties = new HashMap<String, String>();
		map.put("keyword", number);
		map.put("gemei", "yes");
		// Request headers imitating a desktop browser; the same set is rebuilt in each of the
		// three queries.
		properties.put("Referer", "http://www.name321.com/chest/index.htm");
		properties
				.put("User-Agent",
						"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0; Trident/4.0; GTB6.4; SLCC1; .NET CLR 2.0.50727; .NET CLR 3.0.04506; .NET CLR 1.0.3705; .NET CLR 1.1.4322; InfoPath.2; CIBA)");
		properties
				.put("Accept",
						"image/gif, image/jpeg, image/pjpeg, application/x-ms-application, application/vnd.ms-xpsdocument, application/xaml+xml, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, application/x-shockwave-flash, */*");
		properties.put("Content-Type", "application/x-www-form-urlencoded");
		properties.put("Host", "www.name321.com");
		properties.put("Accept-Language", "zh-cn");
		properties.put("Connection", "Keep-Alive");
		properties.put("Accept-Encoding", "gzip, deflate");

		String html = StringHtml.downloadHtml(
				"http://www.name321.com/chest/tel.php", map, properties,
				"gb2312", "gb2312");
		return parseNumber(html);
	}

	private String getName1Luck(String name) throws Exception {
		// The byte count uses the platform default charset: in UTF-8 a two-character Chinese name
		// is 6 bytes, not under 4, and passes, while ab is 2 bytes and is rejected.
		if (name.length() < 2 || name.getBytes().length < (2 * name.length())) {
			throw new IllegalArgumentException("请输入正确的中文姓名");
		}
		Map<String, String> map = new HashMap<String, String>();
		Map<String, String> properties = new HashMap<String, String>();
		// The first character is sent as the surname and the rest as the given name, each
		// URL-encoded in gb2312 before it goes into the form map.
		String xing = URLEncoder.encode(name.substring(0, 1), "gb2312");
		String ming = URLEncoder.encode(name.substring(1), "gb2312");
		String input = URLEncoder.encode("开始测试", "gb2312");
		map.put("xing", xing);
		map.put("ming", ming);
		map.put("Input", input);
		properties.put("Referer", "http://www.name321.com/chest/index.htm");
		properties
				.put("User-Agent",
						"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0; Trident/4.0; GTB6.4; SLCC1; .NET CLR 2.0.50727; .NET CLR 3.0.04506; .NET CLR 1.0.3705; .NET CLR 1.1.4322; InfoPath.2; CIBA)");
		properties
				.put("Accept",
						"image/gif, image/jpeg, image/pjpeg, application/x-ms-application, application/vnd.ms-xpsdocument, application/xaml+xml, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, application/x-shockwave-flash, */*");
		properties.put("Content-Type", "application/x-www-form-urlencoded");
		properties.put("Host", "www.name321.com");
		properties.put("Accept-Language", "zh-cn");
		properties.put("Connection", "Keep-Alive");
		properties.put("Accept-Encoding", "gzip, deflate");

		String html = StringHtml.downloadHtml(
				"http://www.name321.com/name2.php", map, properties, "gb2312",
				"gb2312");
		return parseName1(html);
	}

	private String getName2Luck(String name1, String name2) throws Exception {
		// Both names must pass the same length and byte test that a single name does.
		if (name1.length() < 2 || name2.length() < 2
				|| name1.getBytes().length < (2 * name1.length())
				|| name2.getBytes().length < (2 * name2.length())) {
			throw new IllegalArgumentException("请输入正确的中文姓名");
		}
		Map<String, String> map = new HashMap<String, String>();
		Map<String, String> properties = new HashMap<String, String>();
		map.put("keyword1", URLEncoder.encode(name1, "gb2312"));
		map.put("keyword2", URLEncoder.encode(name2, "gb2312"));
		map.put("action", "love");
		properties.put("Referer", "http://www.name321.com/chest/index.htm");
		properties
				.put("User-Agent",
						"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0; Trident/4.0; GTB6.4; SLCC1; .NET CLR 2.0.50727; .NET CLR 3.0.04506; .NET CLR 1.0.3705; .NET CLR 1.1.4322; InfoPath.2; CIBA)");
		properties
				.put("Accept",
						"image/gif, image/jpeg, image/pjpeg, application/x-ms-application, application/vnd.ms-xpsdocument, application/xaml+xml, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, application/x-shockwave-flash, */*");
		properties.put("Content-Type", "application/x-www-form-urlencoded");
		properties.put("Host", "www.name321.com");
		properties.put("Accept-Language", "zh-cn");
		properties.put("Connection", "Keep-Alive");
		properties.put("Accept-Encoding", "gzip, deflate");

		String html = StringHtml.downloadHtml(
				"http://www.name321.com/chest/love.php", map, properties,
				"gb2312", "gb2312");
		return parseName2(html);
	}

	private String parseName1(String html) {
		// Keeps the text from the first font-color tag up to the next center tag, then removes
		// U+FFFD replacement characters left by bytes that could not be decoded.
		int index1 = html.indexOf("<font color=#CC3300>");
		int index2 = html.indexOf("<center>", index1 + 1);
		html = html.substring(index1, index2);
		html = StringHtml.parseHtmlForFy(html);
		html = html.replaceAll("\ufffd", "");
		return html;
	}

	private String parseName2(String html) {
		// Cuts from the end of the form to the first br after the closing tag of the first red
		// font that follows it.
		int index1 = html.indexOf("</form>");
		int index2 = html.indexOf("<font color=red>", index1 + 1);
		index2 = html.indexOf("</font>", index2 + 1);
		index2 = html.indexOf("<br>", index2 + 1);
		html = html.substring(index1, index2);
		html = StringHtml.parseHtmlForFy(html);
		return html;
	}

	/**
	 * Number results are cut with the same markers as pair results.
	 */
	private String parseNumber(String html) {
		return parseName2(html);
	}

	/**
	 * Prints the single-name result for a fixed sample name.
	 */
	public static void main(String[] args) throws Exception {
		LuckName test = new LuckName();
		System.out.println(test.getLuck(new String[] { "张三" }));
	}

}
