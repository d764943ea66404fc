/*
 * Downloads one page from prefixUrl, decoded as GBK, and extracts question and answer pairs. A
 * question is the text after mark1 up to the next '<', and its answer is the text after the
 * following mark2 up to the next '<'. Each pair is written through ADD_IQ. Subclasses reuse this
 * by passing their own URL and marks to the protected constructor.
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
 * 下载网上的智力题:一页题目,每道题在mark1之后,答案在mark2之后,各到下一个标签为止.
 */
public class DownloadIq5 {
	/**
	 * Logger for this class.
	 */
	protected static Logger logger = Logger.getLogger(DownloadIq5.class);

	/**
	 * 智商题目页,题目和答案的标记.
	 */
	private final String prefixUrl;
	private final String mark1;
	private final String mark2;

	/**
	 * Dao for operate database.
	 */
	private static TiSqlDao sqlDao = ((TiSqlDao) SpringInstance.getBean("sqlDao"));

	/**
	 * 脑筋急转弯: <dt>题目</dt><dd>答案</dd>
	 */
	public DownloadIq5() {
		this("http://www.naojin.example/list.htm", "<dt>", "<dd>");
	}

	protected DownloadIq5(String prefixUrl, String mark1, String mark2) {
		this.prefixUrl = prefixUrl;
		this.mark1 = mark1;
		this.mark2 = mark2;
	}

	/**
	 * Store Iq.
	 */
	public void storeIq() {
		try {
			URL url = new URL(prefixUrl);
			URLConnection connection = url.openConnection();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "GBK"));
			StringBuffer html = new StringBuffer("");

			// 读取HTML内容
			String line;
			// readLine drops line endings and nothing is added between lines, so text split across
			// lines is joined directly.
			while ((line = in.readLine()) != null) {
				html.append(line);
			}
			in.close();

			// 分析HTML内容
			parseIq(html.toString());
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 解析网页中的智商题目.
	 * 
	 * @param html
	 *            html
	 */
	private void parseIq(String html) {
		int index1;

		// With marks <dt> and <dd>, "<dt>Q1</dt><dd>A1</dd><dt>Q2…" yields question "Q1" and
		// answer "A1". html is then cut at "</dd>", so the next search finds the second <dt>.
		while ((index1 = html.indexOf(mark1)) != -1) {
			Iq iq = new Iq();

			// 题目
			int index2 = html.indexOf("<", index1 + mark1.length());
			iq.setQuestion(html.substring(index1 + mark1.length(), index2).trim());

			// 答案
			index1 = html.indexOf(mark2, index2);
			// A question with no later answer mark ends parsing, and that question is not stored.
			if (index1 == -1) {
				break;
			}
			index2 = html.indexOf("<", index1 + mark2.length());
			iq.setAnswer(html.substring(index1 + mark2.length(), index2).trim());

			html = html.substring(index2);
			logger.info(iq);
			sqlDao.updateBySQLName("ADD_IQ", new Object[] { iq.getQuestion(),
					iq.getAnswer() });
		}
	}
}
