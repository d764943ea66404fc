/*
 * Crawls a joke site in three stages: qryJokePage builds the listing-page URLs from TYPES and
 * COUNTS, qryJokeLink fetches each listing and collects joke-page links, and each joke page is
 * then fetched and parsed into a Joke with type, title and content. The public qryJoke returns the
 * parsed jokes, while storeJoke filters them and inserts them through the shared static sqlDao
 * with the ADD_JOKE statement. The link and store stages carry one cookie string across their
 * requests. All pages are decoded as GBK and searched for fixed markup markers by string index.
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
public class DownloadJoke5 {
	protected static Logger logger = Logger.getLogger(DownloadJoke5.class);
	private static final String PREFIXURL = "http://www.haha365.com";
	/**
	 * The bean named sqlDao is looked up once, when the class is initialised, and is shared by all
	 * instances.
	 */
	private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	/**
	 * TYPES and COUNTS are parallel arrays: COUNTS[i] is the number of listing pages generated for
	 * the path segment TYPES[i], so both must keep the same length and order.
	 */
	private static final String[] TYPES = { "fqxh", "Adult_joke", "laxh", "Family_joke", "gd_joke", "dn_joke",
			"zz_joke", "mr_joke", "js_joke", "jt_joke", "yr_joke", "jz_joke", "mj_joke", "gh_joke", "sf_joke",
			"ty_joke", "jy_joke", "xy_joke", "er_joke", "yl_joke", "xd_joke", "gw_joke", "wrxh", "zc_joke", "afanti" };
	private static final int[] COUNTS = { 46, 2, 14, 18, 63, 8, 9, 29, 21, 17, 28, 9, 12, 16, 14, 6, 23, 55, 41, 7, 18,
			4, 5, 2, 15 };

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
		// Links are fetched without a cookie here; a link whose fetch or parse throws is logged
		// and adds no Joke, so the result can be shorter than jokeLinks.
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
					// readLine drops line terminators, so the page becomes one string with its
					// lines joined directly; a read error midway is logged and the partial text is
					// still parsed.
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
		// The cookie persists across loop iterations: it is sent on every request and replaced
		// whenever a response carries a Set-Cookie header.
		String cookieParam = "virtualwall=vsid=YOUR_VSID";
		for (String page : jokeLinks) {
			try {
				//打开一个通向URL地址的连接
				URL url = new URL(page);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// The request property must be set before getHeaderField, because reading a header
				// opens the connection and request properties cannot be changed after that.
				if (cookieParam != null) {
					connection.setRequestProperty("Cookie", cookieParam);
				}
				if (connection.getHeaderField("Set-Cookie") != null) {
					cookieParam = connection.getHeaderField("Set-Cookie");
				}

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
				// Only non-empty content of at most 1500 characters is inserted, with parameters
				// in the order title, type, content.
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
		// After lowercasing, every marker below matches only in lower case, and the stored type,
		// title and content are lowercased too.
		html = html.toLowerCase();

		// 笑话类型
		int index1 = html.indexOf("<a  class=\"\" href=\"/joke/index.htm\" >笑话大全</a>");
		// The type is the text of the first anchor after the breadcrumb link; cutting html at
		// index2 makes the later searches start past it.
		index1 = html.indexOf("<a", index1 + 1);
		index1 = html.indexOf(">", index1);
		int index2 = html.indexOf("</a", index1 + 1);
		joke.setType(html.substring(index1 + 1, index2).trim());
		html = html.substring(index2);

		// 笑话标题
		index1 = html.indexOf("<td valign=bottom height=\"57\" class=\"l26\">");
		// Three spellings of the title cell are tried in turn; the title is the text of the first
		// div after the one that matched, with inner tags removed.
		if (index1 == -1) {
			index1 = html.indexOf("<td  valign=bottom height=\"57\" class=\"l26\">");
		}
		if (index1 == -1) {
			index1 = html.indexOf("<td height=57 valign=bottom class=l26>");
		}
		index1 = html.indexOf("<div", index1);
		index1 = html.indexOf(">", index1);
		index2 = html.indexOf("</div>", index1);
		String title = html.substring(index1 + 1, index2).trim();
		title = title.replaceAll("<.*?>", "");
		joke.setTitle(title);
		html = html.substring(index2);

		// 笑话内容
		index1 = html.indexOf("id=fontzoom class=\"l17\"");
		if (index1 == -1) {
			index1 = html.indexOf("class=l17 id=fontzoom>");
		}
		index1 = html.indexOf(">", index1);
		// The content ends at the first white font tag after the content cell, or at the cell's
		// closing td when there is none.
		index2 = html.indexOf("<font color=\"#ffffff\">", index1);
		if (index2 == -1) {
			index2 = html.indexOf("</td>", index1);
		}
		String content = html.substring(index1 + 1, index2);
		// Break and closing p or tr tags become CRLF before the generic tag strip, so line
		// structure survives it.
		content = content.replaceAll("<[bB][rR]>", "\r\n");
		content = content.replaceAll("</[pP]>", "\r\n");
		content = content.replaceAll("</ *[tT][rR]>", "\r\n");
		content = content.replaceAll("<[bB][rR] */>", "\r\n");
		content = content.replaceAll("<.*?>", "");
		content = content.replaceAll(" {2,}", " ");
		// replaceAll does not overlap matches, so three consecutive CRLFs become two and two
		// become one.
		content = content.replaceAll("\r\n\r\n", "\r\n");
		content = content.replaceAll("&nbsp;", "");
		content = content.replaceAll("&quot;", "\"");

		joke.setContent(content.trim());
		return joke;
	}

	/**
	 * 查询笑话链接页面, http://www.haha365.com/fqxh/index.htm
	 */
	private List<String> qryJokePage() {
		List<String> jokePages = new ArrayList<String>();
		for (int i = 0; i < TYPES.length; i++) {
			for (int j = 0; j < COUNTS[i]; j++) {
				// Example: "fqxh" with a count of 46 yields /fqxh/index.htm and then index_2.htm
				// through index_46.htm, since only later pages carry the number j + 1.
				if (j == 0) {
					jokePages.add(new StringBuilder(PREFIXURL).append("/").append(TYPES[i]).append("/index.htm")
							.toString());
				} else {
					jokePages.add(new StringBuilder(PREFIXURL).append("/").append(TYPES[i]).append("/index_")
							.append(j + 1).append(".htm").toString());
				}
			}
		}
		return jokePages;
	}

	/**
	 * 查询笑话链接
	 */
	private List<String> qryJokeLink(List<String> pages) {
		List<String> jokeLinks = new ArrayList<String>();
		String cookieParam = "virtualwall=vsid=YOUR_VSID";
		for (String page : pages) {
			try {
				//打开一个通向URL地址的连接
				URL url = new URL(page);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				if (cookieParam != null) {
					connection.setRequestProperty("Cookie", cookieParam);
				}
				if (connection.getHeaderField("Set-Cookie") != null) {
					cookieParam = connection.getHeaderField("Set-Cookie");
				}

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
	 * src="/Pic/02.gif" href="/fqxh/1164.htm"
	 */
	private List<String> parseJokeLink(String html) {
		List<String> jokeLinks = new ArrayList<String>();
		while (true) {
			int index1 = html.indexOf("img src=\"/Pic/02.gif\"");
			if (index1 != -1) {
				index1 = html.indexOf("href=\"", index1);
				int index2 = html.indexOf("\"", index1 + 7);
				jokeLinks.add(new StringBuilder(PREFIXURL).append(html.substring(index1 + 6, index2)).toString());
				html = html.substring(index2);
			} else {
				break;
			}
		}
		return jokeLinks;
	}

}
