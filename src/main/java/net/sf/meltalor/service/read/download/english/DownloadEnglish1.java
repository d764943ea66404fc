/*
 * Downloads four kinds of daily English pages for every day of the current year and stores the
 * extracted text in t_everyday. storeEnglish builds each page address from the type and an MMdd
 * date, reads the page as GBK and hands the joined text to parseEnglish. parseEnglish cuts out the
 * content block, labels it and inserts a row; joke pages yield a second row. A failure for one day
 * and type is logged, and the loop moves on.
 */
package net.sf.meltalor.service.read.download.english;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.sf.meltalor.service.read.impl.process.English;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * 下载英语.
 */
public class DownloadEnglish1 {
	/**
	 * Logger for this class.
	 */
	protected static Logger logger = Logger.getLogger(DownloadEnglish1.class);

	/**
	 * 每日一句的前缀.
	 */
	private static final String PREFIXURL = "http://www.hongen.com/eng/daily/";

	/**
	 * Dao for operate database.
	 */
	private static TiSqlDao sqlDao = ((TiSqlDao) SpringInstance
			.getBean("sqlDao"));

	/**
	 * 格式化.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("MMdd");

	/**
	 * 类型.
	 */
	private static final String[] TYPES = { "joke", "idiom", "sentence", "word" };
	
	/**
	 * The id comes from the seq_robot sequence; the placeholders are monthdate, content and the
	 * type label.
	 */
	private static final String addenglish = "insert into t_everyday(everydayid,monthdate,content,type)values(seq_robot.nextval,?,?,?)";

	/**
	 * Download English.
	 */
	public void storeEnglish() {
		Calendar calendar = Calendar.getInstance();
		// 设置起始日期
		calendar.set(Calendar.DAY_OF_YEAR, 1);
		// 获取年份
		int year = calendar.get(Calendar.YEAR);
		
		// Stepping one day at a time from day 1 until the year changes visits 365 or 366 dates.
		while (year == calendar.get(Calendar.YEAR)) {
			for (int j = 0; j < TYPES.length; j++) { // 笑话，习语，每日一句，单词

				try {
					String monthdate = format.format(calendar.getTime());

					// For idiom on January 5 the path is idiom/0105idio.htm: the type, a slash,
					// MMdd, then the first four letters of the type.
					String link = new StringBuilder("http://www.hongen.com/eng/daily/")
							.append(TYPES[j]).append("/").append(monthdate)
							.append(TYPES[j].substring(0, 4)).append(".htm").toString();

					URL url = new URL(link);
					URLConnection connection = url.openConnection();

					BufferedReader in = new BufferedReader(
							new InputStreamReader(connection.getInputStream(), "GBK"));
					StringBuffer html = new StringBuffer("");

					// 读取HTML内容
					try {
						String line;
						while ((line = in.readLine()) != null) {
							// Lines are joined without line breaks, so the whole page is one line
							// and the ".*" patterns in parseEnglish can match across what were
							// separate lines.
							html.append(line);
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}

					in.close();
					
					// 分析HTML内容
					parseEnglish(html.toString(), TYPES[j], monthdate);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	/**
	 * 解析英语.
	 * 
	 * @param html
	 * @param type
	 * @param monthdate
	 */
	private void parseEnglish(String html, String type, String monthdate) {
		html = html.toLowerCase();
		// The greedy ".*" removes everything from the first matching form tag to the last
		// "</form>".
		html = html.replaceAll("<form method.*</form>", "");
		html = html.replaceAll("<form>.*</form>", "");

		English english = new English();
		
		if (type.equalsIgnoreCase("joke")) {
			english.setType("每日一笑");
		} else if (type.equalsIgnoreCase("sentence")) {
			english.setType("每日一句");
		} else if (type.equalsIgnoreCase("word")) {
			english.setType("每日一词");
		} else if (type.equalsIgnoreCase("idiom")) {
			english.setType("每日习语");
		}

		// 拿idiom为例
		int index1 = html.indexOf("<object");
		int index2 = html.indexOf("</table>", index1);

		// If "<object" is missing, index1 is -1 and substring throws; storeEnglish's catch logs
		// it, and that type is skipped for the day.
		String content = html.substring(index1, index2);
		content = StringHtml.parseHtmlForFy(content);
		english.setContent(content);

		logger.info(english);

		sqlDao.updateBySQLText(addenglish, new Object[] { monthdate,
				english.getContent(), english.getType() });

		// Only joke pages get a second row, taken from the "</object>" after the first block up to
		// the next "</table".
		if (type.equals("joke")) {
			// 多加一种名言
			english.setType("每日名言");

			index1 = html.indexOf("</object>", index2);
			index2 = html.indexOf("</table", index1);

			content = html.substring(index1, index2);
			content = StringHtml.parseHtmlForFy(content);

			english.setContent(content);

			logger.info(english);

			sqlDao.updateBySQLText(addenglish, new Object[] { monthdate,
					english.getContent(), english.getType() });
		}
	}
}
