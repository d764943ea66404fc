/*
 * Scrapes idiom riddles from 44 numbered list pages. Each riddle is inserted into t_iq with a
 * fixed type label, category id 4 and a running number. storeIq fetches each page as GBK, and
 * parseIq walks the table rows one at a time.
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
public class DownloadIq10 {
	/**
	 * Logger for this class.
	 */
	protected static Logger logger = Logger.getLogger(DownloadIq10.class);

	/**
	 * 智商题目页.
	 */
	private static final String PREFIXURL = "http://cy.5156edu.com/cymiyu.php?f_key=&page=";

	/**
	 * Dao for operate database.
	 */
	private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance
			.getBean("sqlDao");

	/**
	 * The placeholders are question, answer, type, iqtypeid and typeiqid; the id comes from
	 * seq_robot.
	 */
	private static String addIQ = "insert into t_iq(iqid,question,answer,type,iqtypeid,typeiqid)values(seq_robot.nextval,?,?,?,?,?)";

	/**
	 * The id of type iq.
	 */
	private static int count = 1;

	/**
	 * Store Iq.
	 */
	public void storeIq() {
		for (int i = 1; i <= 44; i++) {
			try {
				URL url = new URL(new StringBuilder(PREFIXURL).append(i)
						.toString());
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
	 * 解析网页中的成语谜语.
	 * 
	 * @param html
	 *            html
	 */
	private void parseIq(String html) {
		int index1, index2;
		// Lowercasing lets the row marker match whatever the tag case.
		html = html.toLowerCase();

		// Each pass reads one row: the text of the first td is the question, and the text after
		// the first <u> is the answer.
		while ((index1 = html.indexOf("<tr bgcolor=#ffffff>")) != -1) {
			Iq iq = new Iq();

			// 题设为成语
			iq.setType("成语猜语");

			// 第一个td
			index1 = html.indexOf("<td", index1);
			index1 = html.indexOf(">", index1);
			index2 = html.indexOf("<", index1);

			String question = html.substring(index1 + 1, index2);

			iq.setQuestion(question);

			// 第二个td
			index1 = html.indexOf("<u>", index2);
			index1 = html.indexOf(">", index1);
			index2 = html.indexOf("<", index1);

			String answer = html.substring(index1 + 1, index2);
			iq.setAnswer(answer);

			// 插入一道谜语
			logger.info(iq);
			// count is static, so numbering continues across pages and instances, starting at 1
			// when the class loads.
			sqlDao.updateBySQLText(addIQ, new Object[] { iq.getQuestion(),
					iq.getAnswer(), iq.getType(), 4, count++ });

			// Cutting at the answer's end drops the row marker just consumed, so the next indexOf
			// finds the following row, and the loop ends when none remain.
			html = html.substring(index2);
		}
	}
}
