/*
 * Fetches a fixed list of ranking-list query addresses and passes each response through parse and
 * then save. The text for each link is read as gb2312 through StringHtml.downloadHtml. All links
 * share one try block, so the first failure ends the pass and is only logged. The static
 * downloadHtml fetches one address with a caller-chosen charset, and main runs a single pass.
 */
package net.sf.meltalor.service.tool.impl.process.news;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import net.sf.meltalor.util.StringHtml;

import org.apache.log4j.Logger;

public class HotNewsDownload {

	protected static Logger logger = Logger.getLogger(HotNewsDownload.class);

	/**
	 * Nine query addresses, fetched in this order, each with a fixed day and a result count of 100
	 * or 20. Because one failure stops the loop, a bad link also skips every link after it.
	 */
	private static String[] HOT_NEWS_LINKS = new String[] {
			"http://top.news.sina.com.cn/ws/GetTopDataList.php?top_type=day&top_cat=www_all&top_time=20101020&top_show_num=100&top_order=ASC&js_var=all_1_data",
			"http://top.news.sina.com.cn/ws/GetTopDataList.php?top_type=day&top_cat=qbpdpl&top_time=20101020&top_show_num=100&top_order=DESC&js_var=all_1_data",

			"http://top.news.sina.com.cn/ws/GetTopDataList.php?top_type=day&top_cat=china&top_time=20101020&top_show_num=20&top_order=ASC&js_var=all_1_data",
			"http://top.news.sina.com.cn/ws/GetTopDataList.php?top_type=day&top_cat=gnxwpl&top_time=20101020&top_show_num=20&top_order=DESC&js_var=all_1_data",

			"http://top.news.sina.com.cn/ws/GetTopDataList.php?top_type=day&top_cat=world&top_time=20101020&top_show_num=20&top_order=ASC&js_var=all_1_data",
			"http://top.news.sina.com.cn/ws/GetTopDataList.php?top_type=day&top_cat=gjxwpl&top_time=20101020&top_show_num=20&top_order=DESC&js_var=all_1_data",

			"http://top.news.sina.com.cn/ws/GetTopDataList.php?top_type=day&top_cat=society&top_time=20101020&top_show_num=20&top_order=ASC&js_var=all_1_data",
			"http://top.news.sina.com.cn/ws/GetTopDataList.php?top_type=day&top_cat=shxwpl&top_time=20101020&top_show_num=20&top_order=DESC&js_var=all_1_data",

			"http://top.sports.sina.com.cn/ws/GetTopDataList.php?top_type=day&top_cat=all&top_time=20101020&top_show_num=20&top_order=ASC&js_var=all_1_data"

	};

	/**
	 * Runs in the calling thread with no return value. Results are handed on only through save,
	 * and errors reach the log, not the caller.
	 */
	public void download() {
		try {
			for (String link : HOT_NEWS_LINKS) {
				String html = StringHtml.downloadHtml(link, "gb2312");
				List<HotNews> hotNews = parse(html);
				save(hotNews);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

	}

	/**
	 * Writes the raw downloaded text to standard output. Whatever list it returns is what save
	 * receives for that link.
	 */
	private List<HotNews> parse(String html) {
		System.out.println(html);
		return null;
	}

	private void save(List<HotNews> hotNews) {
	}

	/**
	 * Opens a connection to the address, reads the whole body into memory and decodes it with the
	 * given charset. The stream is closed before returning, and on an IOException it is closed
	 * before the exception is rethrown.
	 */
	public static String downloadHtml(String httpLink, String charset) throws IOException {
		DataInputStream in = null;
		try {
			URL url = new URL(httpLink);
			URLConnection connection = url.openConnection();
			in = new DataInputStream(connection.getInputStream());
			// An unknown charset name raises UnsupportedEncodingException, which is an
			// IOException, so it also goes through the catch below.
			String text = new String(in.readAllBytes(), charset);
			in.close();
			return text;
		} catch (IOException ex) {
			// in is still null when the URL is malformed or the connection fails before the stream
			// is opened, since both raise IOExceptions.
			if (in != null) {
				in.close();
			}
			throw ex;
		}
	}

	public static void main(String[] args) throws UnsupportedEncodingException {
		HotNewsDownload hotNewsDownload = new HotNewsDownload();
		hotNewsDownload.download();
	}
}
