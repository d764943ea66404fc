/*
 * Turns one CSV quote line into a new Stock, taking its name from StockInfoQuery and converting
 * its month/day/year date and 12-hour time into a "yyyy-MM-dd HH:mm:ss" string shifted by 13
 * hours. query returns null without fetching anything.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public class StockQueryYahoo extends AbstractStockQuery {
	protected static Logger logger = Logger.getLogger(StockQueryYahoo.class);

	private static final String PREFIXURL = "http://download.finance.yahoo.com/d/quotes.csv?s=";

	private static final String FORMAT = "&f=snd1t1l1c1p2opvm";

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override
	public List<Stock> query(List<Stock> stocks) {
		return null;
	}

	private Stock parse(String stockInfo){
		Stock stock = new Stock();
		// Quotes are removed before splitting on commas. The fields are read by position: 0
		// symbol, 2 date, 3 time, 4 price, 7 open, 8 previous close, 9 volume.
		String[] stockInfos = stockInfo.replaceAll("\"", "").split(",");
		// The last three characters are dropped, so a 9-character symbol keeps its first 6.
		stock.setStockCode(stockInfos[0].substring(0, stockInfos[0].length() - 3));
		List<Stock> stockCodes = StockInfoQuery.qryStock(stock.getStockCode());
		// Only the first lookup result is used; an empty result list throws here.
		Stock stockCode = stockCodes.get(0);
		stock.setStockName(stockCode.getStockName());

		String[] date = stockInfos[2].split("/");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.parseInt(date[2]));
		// Calendar 的月份从0开始
		calendar.set(Calendar.MONTH, Integer.parseInt(date[0]) - 1);
		calendar.set(Calendar.DATE, Integer.parseInt(date[1]));
		String[] time = stockInfos[3].split(":");
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
		// The time comes as h:mm or h:mm:ss, with a two-letter suffix on its last part that the
		// length-2 cut removes.
		if (time.length < 3) {
			calendar.set(Calendar.MINUTE, Integer.parseInt(time[1].substring(0,time[1].length()-2)));
			calendar.set(Calendar.SECOND, 0);
		} else {
			calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
			calendar.set(Calendar.SECOND, Integer.parseInt(time[2].substring(0,time[2].length()-2)));
		}

		// 假如是pm，小时数要加12小时
		if (time[time.length - 1].indexOf("pm") > -1) {
			calendar.add(Calendar.HOUR, 12);
		}
		// 国内北京时间与美国标准时间差13小时
		calendar.add(Calendar.HOUR, 13);
		stock.setCurrentTime(dateFormat.format(calendar.getTime()));

		stock.setCurrentPrice(Double.parseDouble(stockInfos[4]));
		// An "N/A" open is stored as 0.0 rather than failing the parse.
		if ("N/A".equalsIgnoreCase(stockInfos[7])) {
			stock.setOpenPrice(0.0);
		} else {
			stock.setOpenPrice(Double.parseDouble(stockInfos[7]));
		}
		stock.setPrevClosePrice(Double.parseDouble(stockInfos[8]));
		stock.setVolume(Long.parseLong(stockInfos[9]));
		return stock;
	}
}
