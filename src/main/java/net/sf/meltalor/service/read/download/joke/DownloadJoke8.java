/*
 * Reads nine pages of one forum thread and extracts jokes numbered "1。", "2。" and so on in order,
 * inserting those with non-empty content of at most 1500 characters through ADD_JOKE, with type
 * "短信" and no title. jokeCount is an instance field, so the numbering carries over from one page
 * to the next, and only a fresh instance starts again at 1. A page stops parsing when the current
 * number is not found, and the next page resumes from that same number.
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
 * 下载论坛帖子中的笑话
 */
public class DownloadJoke8 {
	protected static Logger logger = Logger.getLogger(DownloadJoke8.class);
	private static final String PREFIXURL = "http://bbs.vicn.com/dispbbs_19_373102_512181_skin0_1_";
	private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	private static final int COUNT = 9;
	/**
	 * jokeCount is the next number to look for; it is advanced per joke and jumps over the listed
	 * gaps.
	 */
	private int jokeCount = 1;

	/**
	 * 存储笑话
	 */
	public void storeJoke() {
		// Page suffixes run from 1 to COUNT inclusive, each followed by ".html".
		for (int i = 1; i <= COUNT; i++) {
			String page = new StringBuilder(PREFIXURL).append(i).append(".html").toString();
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
				List<Joke> jokes = parseJoke(html.toString());
				
				for (Joke joke : jokes) {
					if (joke.getContent() != null && !"".equals(joke.getContent())
							&& joke.getContent().length() <= 1500) {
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
		// Removing the space before the full stop lets "12 。" match the marker "12。".
		html = html.replaceAll(" 。", "。");
		
		// 内容，按编号"1。"、"2。"……依次截取
		while (true) {
			int index1 = html.indexOf(new StringBuilder().append(jokeCount).append("。").toString());
			
			if (index1 != -1) {
				int len = new StringBuilder().append(jokeCount).append("。").toString().length();
				
				Joke joke = new Joke();
				joke.setType("短信");
				// The content ends at the next number's marker. Without one, it ends at the first
				// <br/> at least 20 characters past the start, or else at </div>.
				int index2 = html.indexOf(new StringBuilder().append(jokeCount + 1).append("。").toString(), index1 + len);
				if (index2 == -1) {
					index2 = html.indexOf("<br/>", index1 + 20);
				}
				if (index2 == -1) {
					index2 = html.indexOf("</div>", index1 + 20);
				}
				String content = html.substring(index1 + len, index2);
				// Content that still holds a <br/> past its 20th character is cut there, so text
				// after a break is not appended to the joke.
				if (content.indexOf("<br/>", 20) != -1) {
					content = content.substring(0, content.indexOf("<br/>", 20));
				}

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
				
				// Cutting at index2 keeps the next number's marker at the front of html for the
				// following search.
				html = html.substring(index2);
				joke.setContent(content.trim());
				jokes.add(joke);
				logger.info("count="+jokeCount);
				logger.info(joke);
				jokeCount += 1;
			} else {
				break;
			}
			// 跳过帖子中缺失的编号
			if (jokeCount == 355 || jokeCount == 931 || 
					jokeCount == 2288 || jokeCount == 3951) {
				jokeCount += 1;
			} else if (jokeCount == 751) {
				jokeCount = 781;
			} else if (jokeCount == 836) {
				jokeCount = 841;
			} else if (jokeCount == 1024) {
				jokeCount = 1081;
			} else if (jokeCount == 2051) {
				jokeCount = 2061;
			} else if (jokeCount == 4001) {
				jokeCount = 4021;
			} else if (jokeCount == 4276) {
				jokeCount = 4279;
			} else if (jokeCount == 4331) {
				jokeCount = 4401;
			} else if (jokeCount == 4601) {
				jokeCount = 4801;
			}
		}
		return jokes;
	}

}
