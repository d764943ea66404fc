/*
 * Crawls a joke site in three stages: qryJokePage builds the listing-page URLs from TYPES and
 * COUNTS, qryJokeLink fetches each listing and collects links from jokea41 divs, and each joke
 * page is then parsed into a Joke with type, title and content. The public qryJoke returns the
 * parsed jokes, while storeJoke inserts the ones that pass a length check through the static
 * sqlDao with ADD_JOKE. Every request is sent without cookies, and pages are decoded as GBK and
 * lowercased before markers are searched by string index.
 */
package net.sf.meltalor.service.read.download.joke;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.read.impl.process.Joke;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * 下载笑话网站
 */
public class DownloadJoke6 {
	protected static Logger logger = Logger.getLogger(DownloadJoke6.class);
	private static final String PREFIXURL = "http://joke.pcpop.com";
	private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	/**
	 * TYPES and COUNTS are parallel arrays: COUNTS[i] listing pages are generated for TYPES[i] +
	 * "_joke", so both must keep the same length and order.
	 */
	private static final String[] TYPES = { "cr", "fq", "ex", "love", "kb", "home", "shool", "bx", "et", "yl", "yr",
			"sf", "jt", "jw", "dw", "js", "mj", "sx", "gd", "jy", "mr", "gc", "ty", "zz", "zj", "wy", "dn", "la",
			"sj", "zh", "xy", "zr", "hz", "wl", "qq", "skl", "cbz" };
	private static final int[] COUNTS = { 31, 65, 2, 4, 24, 22, 77, 27, 55, 8, 36, 20, 23, 6, 5, 30, 16, 2, 91, 32, 42,
			5, 4, 13, 13, 9, 12, 20, 2, 6, 3, 2, 1, 1, 1, 38, 1 };

	/**
	 *  查询笑话
	 */
	public List<Joke> qryJoke() {
		// 查询笑话链接页面
		List<String> pages = qryJokePage();
		// 查询笑话链接
		List<String> jokeLinks = qryJokeLink(pages);
		// 查询笑话
		List<Joke> jokes = qryJoke(jokeLinks);
		return jokes;
	}

	/**
	 *  存储笑话
	 */
	public void storeJoke() {
		// 查询笑话链接页面
		List<String> pages = qryJokePage();
		// 查询笑话链接
		List<String> jokeLinks = qryJokeLink(pages);
		// 存储笑话
		storeJoke(jokeLinks);
	}

	/**
	 * 查询笑话
	 */
	private List<Joke> qryJoke(List<String> jokeLinks) {
		// A link whose fetch or parse throws is logged and adds no Joke, so the result can be
		// shorter than jokeLinks.
		List<Joke> jokes = new ArrayList<Joke>();
		for (String page : jokeLinks) {
			try {
				//打开一个通向URL地址的连接
				URL url = new URL(page);
				URLConnection connection = url.openConnection();
				//将远程页面放入缓冲区
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "GBK"));
				String line = "";
				StringBuffer html = new StringBuffer("");
				try {
					// readLine strips terminators, so lines are joined directly; a read error is
					// logged and the partial page is still parsed.
					while ((line = in.readLine()) != null) {
						html.append(line);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				in.close();
				jokes.add(parseJoke(html.toString()));
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return jokes;
	}

	/**
	 * 存储笑话
	 */
	private void storeJoke(List<String> jokeLinks) {
		for (String page : jokeLinks) {
			try {
				//打开一个通向URL地址的连接
				URL url = new URL(page);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				//将远程页面放入缓冲区
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "GBK"));
				String line = "";
				StringBuffer html = new StringBuffer("");
				try {
					while ((line = in.readLine()) != null) {
						html.append(line);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				in.close();

				Joke joke = parseJoke(html.toString());
				// Only non-empty content of at most 1500 characters is stored, passed as title,
				// type, content.
				if (joke.getContent() != null && !"".equals(joke.getContent())
						&& joke.getContent().length() <= 1500) {
					logger.info(page);
					logger.info(joke.toString());
					sqlDao.updateBySQLName("ADD_JOKE", new Object[] { joke.getTitle(), joke.getType(), joke.getContent() });
				}
			} catch (Exception e) {
				logger.info(page);
				logger.error(e.getMessage(), e);
			}
		}
	}

	// 解析笑话
	private Joke parseJoke(String html) {
		Joke joke = new Joke();
		html = html.toLowerCase();

		// 笑话类型
		int index1 = html.indexOf("笑话大全首页");
		// The type is the text of the first anchor after the home-page label.
		index1 = html.indexOf("<a", index1 + 1);
		index1 = html.indexOf(">", index1);
		int index2 = html.indexOf("</a", index1 + 1);
		joke.setType(html.substring(index1 + 1, index2).trim());
		html = html.substring(index2);

		// 笑话标题
		index1 = html.indexOf("<div class=\"jokeb31\">");
		index1 = html.indexOf(">", index1);
		index2 = html.indexOf("<span class=\"gray\">", index1);
		String title = html.substring(index1 + 1, index2).trim();
		joke.setTitle(title);
		html = html.substring(index2);

		// 笑话内容
		index1 = html.indexOf("<div class=\"jokeb32\">");
		index1 = html.indexOf(">", index1);
		// The content runs to the first closing div after the jokeb32 div.
		index2 = html.indexOf("</div>", index1);
		String content = html.substring(index1 + 1, index2);
		content = content.replaceAll("<[bB][rR]>", "\r\n");
		content = content.replaceAll("</[pP]>", "\r\n");
		content = content.replaceAll("</ *[tT][rR]>", "\r\n");
		content = content.replaceAll("<[bB][rR] */>", "\r\n");
		// The reluctant {4}? still matches exactly four digits, so a reference such as &#8220; is
		// removed while shorter or longer ones stay.
		content = content.replaceAll("&#[0-9]{4}?;", "");
		content = content.replaceAll("<.*?>", "");
		content = content.replaceAll(" {2,}", " ");
		// Full-width spaces are dropped entirely, unlike ASCII runs, which collapse to one space.
		content = content.replaceAll("　", "");
		// Matches do not overlap, so three consecutive CRLFs become two.
		content = content.replaceAll("\r\n\r\n", "\r\n");
		content = content.replaceAll("&nbsp;", "");
		content = content.replaceAll("&quot;", "\"");
		content = content.replaceAll("&gt;", ">");

		joke.setContent(content.trim());
		return joke;
	}

	/**
	 * 查询笑话链接页面, http://joke.pcpop.com/cr_joke/index.html
	 */
	private List<String> qryJokePage() {
		List<String> jokePages = new ArrayList<String>();
		for (int i = 0; i < TYPES.length; i++) {
			for (int j = 0; j < COUNTS[i]; j++) {
				if (j == 0) {
					// Example: "cr" with a count of 31 yields /cr_joke/index.html and then
					// index_2.html through index_31.html.
					jokePages.add(new StringBuilder(PREFIXURL).append("/").append(TYPES[i]).append("_joke/index.html")
							.toString());
				} else {
					jokePages.add(new StringBuilder(PREFIXURL).append("/").append(TYPES[i]).append("_joke/index_")
							.append(j + 1).append(".html").toString());
				}
			}
		}
		return jokePages;
	}

	/**
	 * 查询笑话链接
	 * <div class='jokea41'><a href='/cr_joke/1558.html'>
	 */
	private List<String> qryJokeLink(List<String> pages) {
		List<String> jokeLinks = new ArrayList<String>();
		for (String page : pages) {
			try {
				//打开一个通向URL地址的连接
				URL url = new URL(page);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				//将远程页面放入缓冲区
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "GBK"));
				String line = "";
				StringBuffer html = new StringBuffer("");
				try {
					while ((line = in.readLine()) != null) {
						html.append(line);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				in.close();
				logger.info(page);
				jokeLinks.addAll(parseJokeLink(html.toString()));
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return jokeLinks;
	}

	/**
	 * 解析笑话链接
	 * href='/cr_joke/1558.html'
	 */
	private List<String> parseJokeLink(String html) {
		List<String> jokeLinks = new ArrayList<String>();
		while (true) {
			int index1 = html.indexOf("<div class='jokea41'>");
			if (index1 != -1) {
				index1 = html.indexOf("<a href='", index1);
				int index2 = html.indexOf("'", index1 + 9);
				jokeLinks.add(new StringBuilder(PREFIXURL).append(html.substring(index1 + 9, index2)).toString());
				html = html.substring(index2);
			} else {
				break;
			}
		}
		return jokeLinks;
	}

}
