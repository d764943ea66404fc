/*
 * Fetches a fixed range of numbered topic pages and splits each into short jokes that are inserted
 * through ADD_JOKE. storeJoke builds each URL as PREFIXURL followed by START + i, and parseJoke
 * takes every text segment that follows a "。 <br>" sequence inside one div as a joke of type "短信".
 * The title is never set.
 */
package net.sf.meltalor.service.read.download.joke;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.read.impl.process.Joke;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * 下载短信笑话
 */
public class DownloadJoke7 {
	protected static Logger logger = Logger.getLogger(DownloadJoke7.class);
	private static final String PREFIXURL = "http://www.7kang.com/topic/";
	private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	private static final int START = 2916870;
	private static final int COUNT = 167;

	/**
	 * 存储笑话
	 */
	public void storeJoke() {
		// The bound is inclusive, so 168 pages are fetched, from START through START + 167.
		for (int i = 0; i <= COUNT; i++) {
			String page = new StringBuilder(PREFIXURL).append(START + i).toString();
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
				List<Joke> jokes = parseJoke(html.toString());
				for (Joke joke : jokes) {
					// Each joke on the page is filtered separately, and only non-empty content of
					// at most 1500 characters is inserted.
					if (joke.getContent() != null && !"".equals(joke.getContent())
							&& joke.getContent().length() <= 1500) {
						logger.info(page);
						logger.info(joke.toString());
						sqlDao.updateBySQLName("ADD_JOKE", new Object[] { joke.getTitle(), joke.getType(),
								joke.getContent() });
					}
				}
			} catch (Exception e) {
				logger.info(page);
				logger.error(e.getMessage(), e);
			}
		}
	}

	// 解析笑话
	private List<Joke> parseJoke(String html) {
		List<Joke> jokes = new ArrayList<Joke>();
		html = html.toLowerCase();

		// 笑话内容
		int index1 = html.indexOf("<div style=\"overflow:hidden;width:100%;\">");
		int index2 = html.indexOf("</div>", index1);
		// If the div marker is missing, index1 is -1 and substring throws; storeJoke's catch logs
		// the page URL and moves on.
		html = html.substring(index1, index2);
		html = html.replaceAll("&nbsp;", "");
		while (true) {
			index1 = html.indexOf("。 <br>");
			if (index1 != -1) {
				Joke joke = new Joke();
				joke.setType("短信");
				// "。 <br>" is six characters long, so the content starts right after that <br> and
				// ends at the next <br>; searching from index1 + 7 keeps at least one character
				// between them.
				index2 = html.indexOf("<br>", index1 + 7);
				String content = html.substring(index1 + 6, index2);

				// 获取笑话内容
				content = content.replaceAll("<[bB][rR]>", "\r\n");
				content = content.replaceAll("</[pP]>", "\r\n");
				content = content.replaceAll("</ *[tT][rR]>", "\r\n");
				content = content.replaceAll("<[bB][rR] */>", "\r\n");
				content = content.replaceAll("&#[0-9]{4}?;", "");
				content = content.replaceAll("<.*?>", "");
				content = content.replaceAll(" {2,}", " ");
				content = content.replaceAll("　", "");
				content = content.replaceAll("\r\n\r\n", "\r\n");
				content = content.replaceAll("&nbsp;", "");
				content = content.replaceAll("&quot;", "\"");
				content = content.replaceAll("&gt;", ">");

				// Dropping the consumed text means each "。 <br>" is used only once, so the loop
				// ends when none remain.
				html = html.substring(index2 + 3);
				joke.setContent(content.trim());
				jokes.add(joke);
			} else {
				break;
			}
		}
		return jokes;
	}

}
