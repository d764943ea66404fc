/*
 * Resolves a user's symbol (a stock code, pinyin or name) to a list of Stock records. When the
 * class loads, every row of QRY_ALLSTOCKCODE is put into the shared cache under "STOCK_" plus its
 * code, lowercase pinyin and lowercase name. qryStock reads from that cache first. On a miss it
 * fetches the Sina lookup page, parses the result rows, and inserts codes the database does not
 * yet have into both the database and the cache. The DAO and the cache come from Spring during
 * class initialization, so that context must be ready before first use.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

public final class StockInfoQuery {
	protected static Logger logger = Logger.getLogger(StockInfoQuery.class);

	/**
	 * The query is appended to this prefix URL-encoded in GBK.
	 */
	private static final String PREFIXURL = "http://biz.finance.sina.com.cn/stock/lookup.php?symbol=";
	private static final String STOCK = "STOCK_";
	/**
	 * Group tag passed with every cache write in this class.
	 */
	private static final String[] CACHE_GROUP = new String[] { STOCK };

	private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance
			.getBean("sqlDao");

	private static Cache cache = (Cache) SpringInstance.getBean("cache");

	private StockInfoQuery() {
	}

	static {
		// Runs once on first use of the class. It relies on sqlDao and cache above, which are set
		// earlier because static initializers run in source order.
		loadStocks();
	}

	public static List<Stock> qryStock(String symbol) {
		// Symbols shorter than three characters return null, not an empty list. A null symbol
		// throws NullPointerException here.
		if (symbol.length() < 3) {
			return null;
		}
		// Pinyin and name keys are stored lowercase, so lowering the input lets upper-case input
		// match them.
		symbol = symbol.toLowerCase();
		List<Stock> stocks = (List<Stock>) cache.getFromCache(new StringBuilder(
				STOCK).append(symbol).toString());
		// An empty cached list is treated like a miss and falls through to the checks below.
		if (stocks != null && stocks.size() > 0) {
			return stocks;
		}

		// 以0或6开头但不足6位的代码不去网上查询
		if ((symbol.startsWith("0") || symbol.startsWith("6"))
				&& symbol.length() != 6) {
			// Returns whatever the cache gave, either null or an empty list. For example, "6000"
			// stops here, while "600000" goes on to the web lookup.
			return stocks;
		}

		stocks = qryStockCodeFromWeb(symbol);
		return stocks;
	}

	/**
	 * Indexes each stored stock by code, pinyin and name. A null result list would throw on the
	 * loop.
	 */
	private static void loadStocks() {
		List<Stock> stocks = sqlDao.qryBySQLName("QRY_ALLSTOCKCODE",
				null, Stock.class);
		for (Stock stock : stocks) {
			updateStockCache(stock);
		}
	}

	/**
	 * The code key is overwritten with a one-element list. The pinyin and name keys append to the
	 * list already in the cache and re-put it, so every stock sharing a pinyin or name is returned
	 * for it.
	 */
	private static void updateStockCache(Stock stock) {
		try {
			List<Stock> codeStocks = new ArrayList<Stock>();
			codeStocks.add(stock);
			cache.putInCache(
					new StringBuilder(STOCK).append(stock.getStockCode())
							.toString(), codeStocks, CACHE_GROUP);

			if (stock.getStockPy() != null) {
				List<Stock> pyStocks = (List<Stock>) cache
						.getFromCache(new StringBuilder(STOCK).append(
								stock.getStockPy().toLowerCase()).toString());
				if (pyStocks == null) {
					pyStocks = new ArrayList<Stock>();
				}
				pyStocks.add(stock);
				cache.putInCache(
						new StringBuilder(STOCK).append(
								stock.getStockPy().toLowerCase()).toString(),
						pyStocks, CACHE_GROUP);
			}

			if (stock.getStockName() != null) {
				List<Stock> nameStocks = (List<Stock>) cache
						.getFromCache(new StringBuilder(STOCK).append(
								stock.getStockName().toLowerCase()).toString());
				if (nameStocks == null) {
					nameStocks = new ArrayList<Stock>();
				}
				nameStocks.add(stock);
				cache.putInCache(
						new StringBuilder(STOCK).append(
								stock.getStockName().toLowerCase()).toString(),
						nameStocks, CACHE_GROUP);
			}
		} catch (Throwable t) {
			// Errors for one stock are logged and swallowed so that loadStocks continues with the
			// rest.
			logger.error(t.getMessage(), t);
		}
	}

	/**
	 * Returns null if the request fails and an empty list if the page has no matching table. Both
	 * results pass through saveStockCode, which ignores null.
	 */
	public static List<Stock> qryStockCodeFromWeb(String py) {
		List<Stock> stockCodes = null;
		String queryUrl = new StringBuilder(PREFIXURL).append(URLEncoder.encode(py, Charset.forName("GBK"))).toString();
		try {
			URL url = new URL(queryUrl);
			URLConnection connection = url.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			StringBuffer html = new StringBuffer("");
			// A read error partway through is logged, and the text read so far is still parsed.
			try {
				String line;
				while ((line = in.readLine()) != null) {
					html.append(line);
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
			in.close();
			stockCodes = parseHtml(html.toString());
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		saveStockCode(stockCodes);
		return stockCodes;
	}

	/**
	 * Cuts the block of rows between the first header row and the next header row (or </TABLE>).
	 * It then consumes one "<tr><td>…</td></tr>" row at a time.
	 */
	private static List<Stock> parseHtml(String html) {
		List<Stock> stockCodes = new ArrayList<Stock>();
		int index1 = html.indexOf("<tr align=center bgcolor=ccccff>");
		if (index1 == -1) {
			return stockCodes;
		}
		int index2 = 0;
		// A page without 中国股市 after the header yields no stocks.
		if (html.indexOf("中国股市", index1) == -1) {
			return stockCodes;
		}

		index2 = html.indexOf("<tr align=center bgcolor=ccccff>", index1 + 1);
		if (index2 == -1) {
			// With no second header, the slice ends at the first </TABLE>, searched from the start
			// of the page.
			index2 = html.indexOf("</TABLE>");
		}

		// Starts at the first plain "<tr>" after the header, so the header row itself is never
		// parsed as data.
		index1 = html.indexOf("<tr>", index1 + 1);
		html = html.substring(index1, index2);

		String tr;
		int pos1;
		int pos2;
		Stock stockCode;
		while ((index1 = html.indexOf("<tr><td>")) != -1) {
			index2 = html.indexOf("</td></tr>");
			// 10 is the length of "</td></tr>", so the row keeps its closing tags.
			tr = html.substring(index1, index2 + 10);
			stockCode = new Stock();
			// The code is the link text of the first cell. The name and pinyin are the texts of
			// the next two cells, each searched from the end of the previous one.
			pos1 = tr.indexOf(">", tr.indexOf("<a"));
			pos2 = tr.indexOf("</a>");
			stockCode.setStockCode(tr.substring(pos1 + 1, pos2));
			pos1 = tr.indexOf("<td>", pos2);
			pos2 = tr.indexOf("</td>", pos1);
			stockCode.setStockName(tr.substring(pos1 + 4, pos2));
			pos1 = tr.indexOf("<td>", pos2);
			pos2 = tr.indexOf("</td>", pos1);
			stockCode.setStockPy(tr.substring(pos1 + 4, pos2));
			// Only codes beginning with 0, 6 or 3 are kept.
			if (stockCode.getStockCode().startsWith("0")
					|| stockCode.getStockCode().startsWith("6")
					|| stockCode.getStockCode().startsWith("3")) {
				stockCodes.add(stockCode);
			}
			// Drops the consumed row so the next indexOf finds the following one.
			html = html.substring(index2 + 10);
		}

		return stockCodes;
	}

	private static void saveStockCode(List<Stock> stocks) {
		if (stocks == null) {
			return;
		}
		Stock stock;
		// A stock is inserted and cached only when QRY_STOCK_BY_CODE finds no row. Codes already
		// present are just logged.
		for (int i = 0; i < stocks.size(); i++) {
			stock = stocks.get(i);
			logger.info(stock);
			List ret = sqlDao.qryBySQLName(
					"QRY_STOCK_BY_CODE", new Object[] { stock.getStockCode() });
			if (ret.size() <= 0) {
				sqlDao.updateBySQLName(
						"ADD_STOCKCODE",
						new Object[] { stock.getStockCode(),
								stock.getStockName(), stock.getStockPy() });
				updateStockCache(stock);
			}
		}
	}
}
