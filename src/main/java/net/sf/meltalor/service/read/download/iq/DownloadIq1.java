/*
 * Scrapes IQ questions from 152 numbered pages and inserts each question and answer through the
 * ADD_IQ statement. qryIqPage builds the page addresses, storeIq fetches each page as GBK text,
 * and parseIq looks for up to ten numbered questions per page. Each question is paired with the
 * answer found after its matching script function. A page that fails to load is logged and
 * skipped.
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
public class DownloadIq1 {
	/**
	 * Logger for this class.
	 */
	protected static Logger logger = Logger.getLogger(DownloadIq1.class);

	/**
	 * 智商题目页.
	 */
	private static final String PREFIX_URL = "http://www.oicq88.com/IQ/";

	/**
	 * 页数.
	 */
	private static final int URLCOUNT = 152;

	/**
	 * Dao for operate database.
	 */
	private static TiSqlDao sqlDao = ((TiSqlDao) SpringInstance.getBean("sqlDao"));

	/**
	 * Store Iq.
	 */
	public void storeIq() {
		List<String> pages = qryIqPage();

		storeIq(pages);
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
				parseIq(html.toString());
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
	 */
	private void parseIq(String html) {
		String mark2 = "function get";
		
		for (int i = 1; i <= 10; i++) {
			Iq iq = new Iq();

			// Questions are marked as ">n:"; a number that is not found is skipped.
			int index1 = html.indexOf(">" + i + ":");
			
			if (index1 == -1)
				continue;
			else {
				// 题目
				int index2 = html.indexOf("<", index1 + 1);
				// The offset 3 fits one-digit numbers; for 10 the marker ">10:" is four
				// characters, so the text starts with ":" and the startsWith check below removes
				// it.
				String question = html.substring(index1 + 3, index2).trim();

				question = question.replaceAll("&nbsp;", "");
				question = question.replaceAll("&quot;", "\"");

				if (question.startsWith(":")) {
					question = question.substring(1);
				}

				iq.setQuestion(question);

				// 答案
				index1 = html.indexOf(mark2 + i); // 找到function
				index1 = html.indexOf("答案：", index1 + 1);
				index2 = html.indexOf("\\n\\n", index1 + 1);
				// A question without a findable answer is not stored.
				if (index1 == -1 || index2 == -1) {
					continue;
				}

				String answer = html.substring(index1 + 3, index2).trim();

				iq.setAnswer(answer);

				// 插入一道智商题
				if (iq.getAnswer() != null && iq.getQuestion() != null
						&& !"".equals(iq.getQuestion())) {
					logger.info(iq);
					sqlDao.updateBySQLName("ADD_IQ", new Object[] {
							iq.getQuestion(), iq.getAnswer() });
				}
			}
		}
	}

	/**
	 * 取得智商页面.
	 * 
	 * @return 智商页面
	 */
	private List<String> qryIqPage() {
		List<String> iqPages = new ArrayList<String>();

		// Numbers below 10 are zero-padded: 7 gives 07.htm and 12 gives 12.htm.
		for (int i = 1; i <= URLCOUNT; i++) {
			if (i < 10) {
				iqPages.add(new StringBuilder(PREFIX_URL).append("0").append(i)
						.append(".htm").toString());
			} else {
				iqPages.add(new StringBuilder(PREFIX_URL).append(i).append(".htm").toString());
			}
		}

		return iqPages;
	}
}
