/*
 * Fetches one IQ question page 1000 times and inserts each question and answer it extracts with
 * ADD_IQ. storeIq reads the page as GBK, and parseIq takes up to ten pairs from it. Each pair is
 * located by styled font tags after the question and answer markers.
 */
package net.sf.meltalor.service.read.download.iq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import net.sf.meltalor.service.read.impl.process.Iq;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * 下载网上的智商题目.
 */
public class DownloadIq3 {
	/**
	 * Logger for this class.
	 */
	protected static Logger logger = Logger.getLogger(DownloadIq3.class);

	/**
	 * 智商题目页.
	 */
	private static final String PREFIXURL = "http://humor.godcn.net/iq/index.asp";

	/**
	 * Dao for operate database.
	 */
	private static TiSqlDao sqlDao = ((TiSqlDao) SpringInstance.getBean("sqlDao"));

	/**
	 * Store Iq.
	 */
	public void storeIq() {
		// Each of the 1000 iterations requests the same address; a failed request is logged and
		// the loop continues.
		for (int i = 0; i < 1000; i++) {
			try {
				URL url = new URL(PREFIXURL);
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
		String mark1 = "<font color=\"#020202\">";
		String mark2 = "<font color=\"#666666\">";
		
		for (int i = 1; i <= 10; i++) {
			Iq iq = new Iq();

			// 题目
			int index1 = html.indexOf("问题：");
			// The question is the text in the first mark1 font tag after the question marker; if
			// none is left, the page is done.
			index1 = html.indexOf(mark1, index1 + 1);
			if (index1 == -1) {
				break;
			}
			int index2 = html.indexOf("<", index1 + 1);

			String question = html.substring(index1 + mark1.length(), index2).trim();
			
			question = question.replaceAll("&nbsp;", "");
			question = question.replaceAll("&quot;", "\"");

			iq.setQuestion(question);

			// 答案
			index1 = html.indexOf("答案：");
			// The answer is the text in the first mark2 font tag after the answer marker.
			index1 = html.indexOf(mark2, index1 + 1);
			if (index1 == -1) {
				break;
			}
			index2 = html.indexOf("<", index1 + 1);

			String answer = html.substring(index1 + mark2.length(), index2).trim();

			iq.setAnswer(answer);

			// 插入一道智商题
			if (iq.getAnswer() != null && iq.getQuestion() != null
					&& !"".equals(iq.getQuestion())) {
				// Dropping the text before the answer's end lets the next pass find the next
				// question and answer markers.
				html = html.substring(index2);
				logger.info(iq);
				sqlDao.updateBySQLName("ADD_IQ", new Object[] { iq.getQuestion(),
						iq.getAnswer() });
			}
		}
	}
}
