/*
 * Scrapes the Sina quote list pages for Shanghai and Shenzhen A shares. The page URLs are built
 * once when the class loads. Each page is fetched and parsed row by row into a Stock, and every
 * trading row is written to the cache and then to the database. The cache and DAO are injected
 * through setters and must be set before qryAllPriceFromWeb runs.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * 股票查询
 */
public class StockPriceQuery {
	protected static Logger logger = Logger.getLogger(StockPriceQuery.class);

	private static final String SHAURL = "http://stock.finance.sina.com.cn/stock/quote/sha0.html";
	private static final String SZAURL = "http://stock.finance.sina.com.cn/stock/quote/sza0.html";
	/**
	 * The page counts are fixed: only sha0 to sha16 and sza0 to sza10 are fetched.
	 */
	private static final int SHA_PAGE_COUNT = 17;
	private static final int SZA_PAGE_COUNT = 11;
	private static final String STOCK = "STOCK_";

	private static final String[] CACHEGROUP = new String[] { STOCK };

	private static List<String> pages = getStockQueryPage();

	private Cache cache;
	private TiSqlDao sqlDao;

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public void setSqlDao(TiSqlDao sqlDao) {
		this.sqlDao = sqlDao;
	}

	public void qryAllPriceFromWeb() {
		getStockFromWeb(pages);
	}

	/**
	 * 获取上证和深证所有股票查询页面
	 */
	private static List<String> getStockQueryPage() {
		List<String> pages = new ArrayList<String>();
		for (int i = 0; i < SHA_PAGE_COUNT; i++) {
			// replaceAll swaps every "0" in the URL. Only "sha0" contains one, so i = 12 gives
			// ".../sha12.html".
			pages.add(SHAURL.replaceAll("0",String.valueOf(i)));
		}

		for (int i = 0; i < SZA_PAGE_COUNT; i++) {
			pages.add(SZAURL.replaceAll("0",String.valueOf(i)));
		}
		return pages;
	}

	private void getStockFromWeb(List<String> pages) {
		for (String page : pages) {
			// Each page has its own try block, so a failing page is logged and the remaining pages
			// are still fetched.
			try {
				URL url = new URL(page);
				URLConnection connection = url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				StringBuffer html = new StringBuffer("");
				try {
					String line;
					while ((line = in.readLine()) != null) {
						html.append(line);
					}
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
				in.close();
				parse(html.toString());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private void parse(String htmlContent) {
		int index1 = htmlContent.indexOf("<table cellspacing=0 cellpadding=0 border=1 width=100%>");
		if (index1 == -1) {
			return;
		}
		
		int index2 = 0;

		htmlContent = htmlContent.substring(index1);
		// Alternate rows use a different background. Rewriting it to #FFFFFF lets a single row
		// marker match every row.
		htmlContent = htmlContent.replaceAll("<tr bgcolor=#F2EFE8", "<tr bgcolor=#FFFFFF");

		String temp;
		while ((index1 = htmlContent.indexOf("<tr bgcolor=#FFFFFF align=center>")) != -1) {
			Stock stock = new Stock();
			// 代码
			index1 = htmlContent.indexOf("<td", index1 + 1);
			index1 = htmlContent.indexOf("<a", index1 + 1);
			index1 = htmlContent.indexOf(">", index1 + 1);
			index2 = htmlContent.indexOf("<", index1 + 1);
			stock.setStockCode(htmlContent.substring(index1 + 1, index2).trim());
			// 名称
			index1 = htmlContent.indexOf("<td", index1 + 1);
			index1 = htmlContent.indexOf(">", index1 + 1);
			index2 = htmlContent.indexOf("<", index1 + 1);
			// Removes full-width spaces from the name before trimming.
			stock.setStockName(htmlContent.substring(index1 + 1, index2).replaceAll("　", "").trim());
			
			// 当前价格
			index1 = htmlContent.indexOf("<td", index1 + 1);
			index1 = htmlContent.indexOf(">", index1 + 1);
			index2 = htmlContent.indexOf("<", index1 + 1);
			temp = htmlContent.substring(index1 + 1, index2).trim();
			// Rows showing 未开盘 or 停牌 get only their state set. Their remaining cells are not read,
			// and they are never sent to the cache or the database.
			if ("未开盘".equals(temp) || "停牌".equals(temp)) {
				stock.setState(temp);
			} else {
				stock.setCurrentPrice(doubleParse(temp));
				// 昨收
				index1 = htmlContent.indexOf("<td", index1 + 1);
				index1 = htmlContent.indexOf(">", index1 + 1);
				index2 = htmlContent.indexOf("<", index1 + 1);
				stock.setPrevClosePrice(doubleParse(htmlContent.substring(index1+1, index2).trim()));
				
				// 开盘
				index1 = htmlContent.indexOf("<td", index1 + 1);
				index1 = htmlContent.indexOf(">", index1 + 1);
				index2 = htmlContent.indexOf("<", index1 + 1);
				stock.setOpenPrice(doubleParse(htmlContent.substring(index1+1, index2).trim()));
				
				// 最高
				index1 = htmlContent.indexOf("<td", index1 + 1);
				index1 = htmlContent.indexOf(">", index1 + 1);
				index2 = htmlContent.indexOf("<", index1 + 1);
				stock.setHighest(doubleParse(htmlContent.substring(index1+1, index2).trim()));
				
				// 最低
				index1 = htmlContent.indexOf("<td", index1 + 1);
				index1 = htmlContent.indexOf(">", index1 + 1);
				index2 = htmlContent.indexOf("<", index1 + 1);
				stock.setLowest(doubleParse(htmlContent.substring(index1+1, index2).trim()));
				
				// 跳过括号内的数值
				index1 = htmlContent.indexOf("<td", index1 + 1);
				index1 = htmlContent.indexOf("<font", index1 + 1);
				index1 = htmlContent.indexOf(">", index1 + 1);
				// Moves index1 to the "(" so the next "<td" search starts inside this cell.
				index2 = htmlContent.indexOf("(", index1 + 1);
				index1 = index2;
				index2 = htmlContent.indexOf(")", index1 + 1);
				
				// 成交量
				index1 = htmlContent.indexOf("<td", index1 + 1);
				index1 = htmlContent.indexOf(">", index1 + 1);
				index2 = htmlContent.indexOf("<", index1 + 1);
				stock.setVolume(longParse(htmlContent.substring(index1+1, index2).trim()));
				
				// 成交额
				index1 = htmlContent.indexOf("<td", index1 + 1);
				
				// 时间
				index1 = htmlContent.indexOf("<td", index1 + 1);
				index1 = htmlContent.indexOf(">", index1 + 1);
				index2 = htmlContent.indexOf("<", index1 + 1);
				// The date and time are read from index1+2, one character past the ">", so the
				// first character of each cell's text is dropped.
				String date = htmlContent.substring(index1+2, index2).trim();
				
				index1 = htmlContent.indexOf("<td", index1 + 1);
				index1 = htmlContent.indexOf(">", index1 + 1);
				index2 = htmlContent.indexOf("<", index1 + 1);
				String time = htmlContent.substring(index1+2, index2).trim();
				stock.setCurrentTime(new StringBuilder(date).append(" ").append(time).toString());
				refreshStock(stock);
			}
			
			// Cuts the page at the end of the last text read, so the next loop finds the next row
			// marker. For rows that are not open, this is the end of the price text, and the rest
			// of that row is skipped by the marker search.
			htmlContent = htmlContent.substring(index2);
		}
	}

	private void refreshStock(Stock stock) {
		refreshStockCache(stock);
		refreshStockDb(stock);
	}

	/**
	 * Stores a single Stock, not a list, under its code and pinyin keys. These keys use the same
	 * STOCK_ prefix and group as StockInfoQuery.
	 */
	private void refreshStockCache(Stock stock) {
		cache.putInCache(
				new StringBuilder(STOCK).append(stock.getStockCode()).toString(),
				stock, CACHEGROUP);
		cache.putInCache(
				new StringBuilder(STOCK).append(stock.getStockPy()).toString(),
				stock, CACHEGROUP);
	}

	private void refreshStockDb(Stock stock) {
		// Only rows whose state equals 开盘 are written. The update runs first, and the insert runs
		// only when the update matched no row.
		if (!stock.getState().equals("开盘")) {
			return;
		}
		int count = sqlDao.updateBySQLName("UPDATE_STOCKPRICE", 
				new Object[] { stock.getCurrentPrice(), stock.getOpenPrice(), stock.getPrevClosePrice(), 
				stock.getHighest(), stock.getLowest(), stock.getHighStop(), stock.getLowStop(),stock.getVolume(), 
				stock.getCurrentTime(), stock.getStockCode() });
		if (count == 0) {
			sqlDao.updateBySQLName("ADD_STOCKPRICE", 
					new Object[] { stock.getStockCode(), stock.getStockName(), stock.getStockPy(), stock.getCurrentPrice(), 
					stock.getOpenPrice(), stock.getPrevClosePrice(), stock.getHighest(), stock.getLowest(),
					stock.getHighStop(), stock.getLowStop(), stock.getVolume(), stock.getCurrentTime()});
		}
	}

	/**
	 * Text that Double cannot parse is logged and yields null, so the setter receives null and the
	 * rest of the row is still read.
	 */
	private Double doubleParse(String s) {
		try {
			return Double.valueOf(s);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

	private Long longParse(String s) {
		try {
			return Long.valueOf(s);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}
}
