/*
 * Refreshes stored prices for every known code. Codes are read from QRY_ALLSTOCKCODE and sent to
 * StockQuerySina in batches, and the returned quotes are written with an update-or-insert per
 * stock. The DAO must be injected through setSqlDao before qryAllPriceFromWeb runs.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

public class StockPriceQuery1 {
	protected static Logger logger = Logger.getLogger(StockPriceQuery1.class);
	private static final int COUNTS = 100;

	private TiSqlDao sqlDao;

	public void setSqlDao(TiSqlDao sqlDao) {
		this.sqlDao = sqlDao;
	}

	public void qryAllPriceFromWeb() {
		List<Stock> stocks = sqlDao.qryBySQLName("QRY_ALLSTOCKCODE", null, Stock.class);
		List<Stock> batchStock = new ArrayList<Stock>();
		for (int i = 0; i < stocks.size(); i++) {
			batchStock.add(stocks.get(i));
			// A batch is flushed when i is a positive multiple of 100 or i is the last index. The
			// first batch therefore holds indices 0 to 100 (101 stocks), and later batches hold
			// 100 each. One stock flushes at i = 0, and an empty list sends nothing.
			if ((i > 0 && i % COUNTS == 0) || (i == stocks.size() - 1)) {
				List<Stock> stockPrices = StockQuerySina.queryFromSina(batchStock);
				refreshStockDb(stockPrices);
				// The same list object is reused, so it is cleared only after its quotes have been
				// written.
				batchStock.clear();
			}
		}
	}

	private void refreshStockDb(List<Stock> stocks) {
		for (Stock stock : stocks) {
			// Quotes that are not trading or carry no timestamp are skipped. The others are
			// updated first and inserted only when no row matched.
			if (!stock.getState().equals("开盘") || stock.getCurrentTime() == null) {
				continue;
			}
			int count = sqlDao.updateBySQLName("UPDATE_STOCKPRICE",
					new Object[] { stock.getCurrentPrice(), stock.getOpenPrice(), stock.getPrevClosePrice(),
							stock.getHighest(), stock.getLowest(), stock.getHighStop(), stock.getLowStop(), stock.getVolume(),
							stock.getCurrentTime(), stock.getStockCode() });
			if (count == 0) {
				sqlDao.updateBySQLName("ADD_STOCKPRICE", new Object[] { stock.getStockCode(), stock.getStockName(),
						stock.getStockPy(), stock.getCurrentPrice(), stock.getOpenPrice(), stock.getPrevClosePrice(),
						stock.getHighest(), stock.getLowest(), stock.getHighStop(), stock.getLowStop(), stock.getVolume(),
						stock.getCurrentTime() });
			}
		}
	}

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
