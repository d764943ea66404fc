/*
 * Fills the given Stock objects in place with live quotes from the service at PREFIXURL.
 * queryFromSina joins the market-prefixed codes into one request URL and reads the whole reply
 * into a string. parseStocks then walks that text one record at a time, matches each record back
 * to the list through Stock equality, and copies the fields into the matching object. The list
 * that was passed in is the one returned, so callers see the changes in their own objects; if an
 * I/O error occurs, the objects keep their previous values.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.log4j.Logger;

public class StockQuerySina extends AbstractStockQuery {
	protected static Logger logger = Logger.getLogger(StockQuerySina.class);

	private static final String PREFIXURL = "http://hq.sinajs.cn/list=";

	/**
	 * Each stock's block in the reply starts with this marker, followed by the prefixed code, '=',
	 * and a quoted, comma-separated record.
	 */
	private static final String VAR = "var hq_str_";
	
	@Override
	public List<Stock> query(List<Stock> stocks) {
		return queryFromSina(stocks);
	}

	/**
	 * 从网络上查询股票信息
	 */
	public static List<Stock> queryFromSina(List<Stock> stocks) {
		//拼接待查询的股票代码，以半角逗号分隔
		StringBuffer sb = new StringBuffer("");
		// A code starting with 0 or 3 gets "sz", a code starting with 6 gets "sh", and any other
		// code is sent as given; e.g. "600597" becomes ",sh600597". Every entry starts with a
		// comma.
		for(Stock stock : stocks){
			String code = stock.getStockCode();
			if (code.startsWith("0") || code.startsWith("3")) {
				sb = sb.append("," + "sz" + code);
			} else if (code.startsWith("6")) {
				sb = sb.append("," + "sh" + code);
			} else {
				sb = sb.append("," + code);
			}
		}

		// 去掉头上的半角逗号
		String queryUrl = sb.toString();
		// An empty list produces an empty string, so the list is returned without making a
		// request.
		if("".equals(queryUrl)){
			return stocks;
		}
		// substring(1) drops the leading comma: ",sh600597,sz000001" gives PREFIXURL +
		// "sh600597,sz000001".
		queryUrl = PREFIXURL + queryUrl.substring(1);

		try {
			URL url = new URL(queryUrl);
			URLConnection conn = url.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String html = "";
			try {
				String line;
				while ((line = in.readLine()) != null) {
					// Lines are joined without separators, because parsing looks only for markers
					// and quotes.
					html += line;
				}
			} catch (Exception ex) {
				// After a read error, whatever text was read so far is still parsed.
				logger.error(ex.getMessage(), ex);
			}

			in.close();

			// 开始解析data，文档格式固定，主要是搜索var hq_str_sh600597这样内容
			parseStocks(html, stocks);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		return stocks;
	}

	/**
	 * 返回的有可能多只股票的信息
	 */
	private static List<Stock> parseStocks(String html, List<Stock> stocks) {
		int index1 = 0;
		int index2 = 0;
		// On each pass this finds the first marker left in html; cutting html forward at the end
		// of the pass lets the next pass find the next block.
		while ((index1 = html.indexOf(VAR)) != -1) {
			index2 = html.indexOf("=", index1);

			// 获取股票代码
			String stockCode = html.substring(index1 + VAR.length() + 2, index2)
					.trim();
			int index = stocks.indexOf(new Stock(stockCode));
			// If the bare code matches nothing, the full "sh600597" form is tried, which matches
			// stocks that were sent unprefixed. If that also fails, html is cut at '=' so this
			// marker is not found again.
			if(index ==-1){
				stockCode = html.substring(index1 + VAR.length(), index2).trim();
				index = stocks.indexOf(new Stock(stockCode));
				if(index == -1){
					html = html.substring(index2);
					continue;
				}
			}
			Stock stock = stocks.get(index);

			// The record lies between the next pair of double quotes.
			index1 = html.indexOf("\"", index2);
			index2 = html.indexOf("\"", index1 + 1);

			// 获取股票信息
			String stockInfo = html.substring(index1 + 1, index2).trim();

			String[] stockInfos = stockInfo.split(",");
			// Indices up to 31 are read, so a shorter record, including an empty one, leaves the
			// stock unchanged. A field that is not a number throws NumberFormatException, which is
			// not caught by the IOException handler.
			if (stockInfos.length >= 32) {
				stock.setStockName(stockInfos[0]);
				stock.setCurrentTime(stockInfos[30] + " " + stockInfos[31]);
				stock.setCurrentPrice(Double.parseDouble(stockInfos[3]));
				stock.setOpenPrice(Double.parseDouble(stockInfos[1]));
				stock.setPrevClosePrice(Double.parseDouble(stockInfos[2]));
				// Integer division drops the remainder: 12345 becomes 123.
				stock.setVolume(Long.parseLong(stockInfos[8]) / 100); // 从股数转为手
				stock.setHighest(Double.parseDouble(stockInfos[4]));
				stock.setLowest(Double.parseDouble(stockInfos[5]));
				stock.setFivePrice(getFivePrice(stockInfos));
			}
			// Cutting at the closing quote makes the next search start after this record.
			html = html.substring(index2);
		}

		return stocks;
	}

	/**
	 * Builds eleven CRLF-terminated lines: sell levels 5 down to 1, the current price, then buy
	 * levels 1 to 5. Each level prints an odd-index field and then the even field just below it,
	 * followed by the share unit; sell level n uses 19+2n and 18+2n, and buy level n uses 9+2n and
	 * 8+2n.
	 */
	private static String getFivePrice(String[] stockInfos){
		StringBuffer fivePrice = new StringBuffer();
		fivePrice.append("卖5  " + stockInfos[29] + "  " + stockInfos[28] + "股" + "\r\n");
		fivePrice.append("卖4  " + stockInfos[27] + "  " + stockInfos[26] + "股" + "\r\n");
		fivePrice.append("卖3  " + stockInfos[25] + "  " + stockInfos[24] + "股" + "\r\n");
		fivePrice.append("卖2  " + stockInfos[23] + "  " + stockInfos[22] + "股" + "\r\n");
		fivePrice.append("卖1  " + stockInfos[21] + "  " + stockInfos[20] + "股" + "\r\n");
		fivePrice.append("当前价" + stockInfos[3] + "\r\n");
		fivePrice.append("买1  " + stockInfos[11] + "  " + stockInfos[10] + "股" + "\r\n");
		fivePrice.append("买2  " + stockInfos[13] + "  " + stockInfos[12] + "股" + "\r\n");
		fivePrice.append("买3  " + stockInfos[15] + "  " + stockInfos[14] + "股" + "\r\n");
		fivePrice.append("买4  " + stockInfos[17] + "  " + stockInfos[16] + "股" + "\r\n");
		fivePrice.append("买5  " + stockInfos[19] + "  " + stockInfos[18] + "股" + "\r\n");
		return fivePrice.toString();
		
	}
}
