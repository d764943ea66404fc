/*
 * Scrapes IQ questions in two stages. First, qryIqPage builds 11 list-page addresses, and
 * qryIqLinks fetches each one and collects the detail links it contains. Then storeIq fetches
 * every detail page, lets parseIq pull out one question and answer, and inserts it with ADD_IQ.
 * All pages are read as GBK with their lines joined. A page that fails to load is logged and
 * skipped, and the rest still run.
 */
package net.sf.meltalor.service.read.download.iq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.read.impl.process.Iq;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * 下载网上的智商题目.
 */
public class DownloadIq2 {
	/**
	 * Logger for this class.
	 */
	protected static Logger logger = Logger.getLogger(DownloadIq2.class);

	/**
	 * 智商题目页.
	 */
	private static final String PREFIXURL = "http://www.lengxiaohua.com.cn/list.php?fid-14-page-";

	/**
	 * 链接.
	 */
	private static final String URL = "http://www.lengxiaohua.com.cn/";

	/**
	 * 页数.
	 */
	private static final int URLCOUNT = 11;

	/**
	 * Dao for operate database.
	 */
	private static TiSqlDao sqlDao = ((TiSqlDao) SpringInstance.getBean("sqlDao"));

	/**
	 * Store Iq.
	 */
	public void storeIq() {
		List<String> pages = qryIqPage();
		List<String> iqLinks = qryIqLinks(pages);

		storeIq(iqLinks);
	}

	/**
	 * Cache iq to database.
	 * 
	 * @param iqLinks
	 *            iq Links
	 */
	private void storeIq(final List<String> iqLinks) {
		for (String page : iqLinks) {
			try {
				URL url = new URL(page);
				URLConnection connection = url.openConnection();

				BufferedReader in = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "GBK"));
				StringBuffer html = new StringBuffer("");

				// 读取HTML内容
				try {
					String line;
					while ((line = in.readLine()) != null) {
						html.append(line);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				in.close();

				// 分析HTML内容
				Iq iq = parseIq(html.toString());

				// 插入一道智商题
				if (iq.getAnswer() != null && iq.getQuestion() != null
						&& !"".equals(iq.getQuestion())) {
					logger.info(iq);
					sqlDao.updateBySQLName("ADD_IQ", new Object[] {
							iq.getQuestion(), iq.getAnswer() });
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 解析网页中的智商题目.
	 * 
	 * @param html
	 *            html
	 * @return 智商题目
	 */
	private Iq parseIq(String html) {
		String mark = "<div class=\"content_word\">";
		int index1, index2;

		Iq iq = new Iq();

		// The question is the text of the first <p> after the content div, up to the next tag.
		index1 = html.indexOf(mark);
		if (index1 == -1) {
			return iq;
		} else {
			index1 = html.indexOf("<p>", index1 + 1);
			if (index1 == -1) {
				return iq;
			}

			index2 = html.indexOf("<", index1 + 1);

			// 设置题目
			String question = html.substring(index1 + 3, index2).trim();

			question = question.replaceAll("&nbsp;", "");
			question = question.replaceAll("&quot;", "\"");

			// The two-character prefix is dropped when present.
			if (question.startsWith("问：")) {
				question = question.substring(2);
			}

			iq.setQuestion(question);
			// Later answer searches start after the question, so a marker inside the question text
			// cannot be picked.
			html = html.substring(index2 + 1);

			// 设置答案
			if ((index1 = html.indexOf("答案：")) != -1) {
				index2 = html.indexOf("<", index1 + 1);

				iq.setAnswer(html.substring(index1 + 3, index2).trim());
			} else if ((index1 = html.indexOf("答：")) != -1) {
				index2 = html.indexOf("<", index1 + 1);

				iq.setAnswer(html.substring(index1 + 2, index2).trim());
			} else if ((index1 = html.indexOf("==&gt;")) != -1) {
				index2 = html.indexOf("<", index1 + 1);

				iq.setAnswer(html.substring(index1 + 6, index2).trim());
			}
		}

		return iq;
	}

	/**
	 * 取得所有智商题的链接.
	 * 
	 * @param pages
	 *            页
	 * @return 链接
	 */
	private List<String> qryIqLinks(final List<String> pages) {
		List<String> iqLinks = new ArrayList<String>();

		for (String page : pages) {
			try {
				URL url = new URL(page);
				URLConnection connection = url.openConnection();

				BufferedReader in = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "GBK"));
				StringBuffer html = new StringBuffer("");

				// 读取HTML内容
				try {
					String line;
					while ((line = in.readLine()) != null) {
						html.append(line);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}

				in.close();

				// 分析,取得该页的所有links
				iqLinks.addAll(parseIqLink(html.toString()));
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		return iqLinks;
	}

	/**
	 * 解析列表页面中的链接.
	 * 
	 * @param html
	 *            html
	 * @return 链接
	 */
	private List<String> parseIqLink(final String html) {
		List<String> iqLinks = new ArrayList<String>();

		String html1 = html;
		int index1, index2;

		// Each link runs from "bencandy.php?" to the next double quote and is prefixed with the
		// site root; duplicates are kept.
		while ((index1 = html1.indexOf("bencandy.php?")) != -1) {
			index2 = html1.indexOf("\"", index1 + 1);
			iqLinks.add(URL + html1.substring(index1, index2));

			// Keeping the text from the closing quote onward moves the search past the link just
			// taken.
			html1 = html1.substring(index2);
		}

		return iqLinks;
	}

	/**
	 * 取得智商题列表页面.
	 * 
	 * @return 列表页面
	 */
	private List<String> qryIqPage() {
		List<String> iqPages = new ArrayList<String>();

		// Pages are numbered 1 to 11, giving addresses ending in 1.htm through 11.htm.
		for (int i = 1; i <= URLCOUNT; i++) {
			iqPages.add(new StringBuilder(PREFIXURL).append(i).append(".htm").toString());
		}

		return iqPages;
	}
}
