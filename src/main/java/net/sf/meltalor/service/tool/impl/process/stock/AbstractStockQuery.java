/*
 * Answers stock quote requests. Tokens from the third on name stocks and are resolved through
 * StockInfoQuery.qryStock. With no such tokens, the sender's saved favorites are loaded from the
 * database, including any buy amount and price. Subclasses fill in quotes in query. Each stock
 * they return becomes a cloned message holding the summary text, or the detail text when the
 * second token is "detail".
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.tool.api.StockQuery;
import net.sf.meltalor.util.NumberUtil;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public abstract class AbstractStockQuery implements StockQuery {

	protected static Logger logger = Logger.getLogger(AbstractStockQuery.class);

	private static final String ERROR_NO_STOCK = "您没有指定要查询的股票!";

	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

	
	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		
		// For "q detail 600000,000001" the tokens are [q, detail, 600000, 000001].
		String[] args = msg.getText().split(" |,");

		List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
		List<Stock> stockCodes = getStockCodes(msg, args);
		// getStockCodes yields null when no favorites exist and an empty list when no named token
		// matched. Both cases produce a single error reply, and query is not called.
		if (stockCodes == null || stockCodes.size() == 0) {
			msg.setText(ERROR_NO_STOCK);
			messages.add(msg);
			callback.success(messages);
			return;
		}

		List<Stock> stocks = query(stockCodes);

		for (Stock stock : stocks) {
			try {
				// Cloning gives each stock its own reply. A failure for one stock is logged and
				// skipped, and the others are still sent.
				InstanceMessage message = (InstanceMessage) msg.clone();
				if ("detail".equalsIgnoreCase(args[1])) {
					message.setText(stock.toDetailString());
				} else {
					message.setText(stock.toString());
				}

				messages.add(message);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}

		}
		callback.success(messages);
	}

	private List<Stock> getStockCodes(InstanceMessage msg, String[] args) {

		List<Stock> stocks;
		// Results from every token are merged, and a token that resolves to null adds nothing.
		if (args.length > 2) {
			stocks = new ArrayList<Stock>();
			for (int i = 2; i < args.length; i++) {
				List<Stock> temp = StockInfoQuery.qryStock(args[i].trim());
				if (temp != null) {
					stocks.addAll(temp);
				}
			}
		} else {
			stocks = qryStockFavorite(msg);

		}

		return stocks;
	}

	/**
	 * 从数据库查询自选股
	 */
	private List<Stock> qryStockFavorite(InstanceMessage msg) {
		// Returns null when the contact has no rows. STOCKCODE must be non-null, while a null buy
		// amount or price leaves the Stock default of 0, so no profit is shown.
		List<Map> list = sqlDao.qryBySQLName("QRY_STOCKFAVORITE1", new Object[] { msg.getContact() });
		if (list == null || list.size() == 0) {
			return null;
		}
		List<Stock> stocks = new ArrayList<Stock>();
		for (int i = 0; i < list.size(); i++) {
			Map map = list.get(i);
			Stock stock = new Stock();
			stock.setStockCode(map.get("STOCKCODE").toString());
			Integer buyAmount = NumberUtil.parseInteger(map.get("BUYAMOUNT"));
			Double buyPrice = NumberUtil.parseDouble(map.get("BUYPRICE"));
			if (buyAmount != null) {
				stock.setBuyAmount(buyAmount);
			}
			if (buyPrice != null) {
				stock.setBuyPrice(buyPrice);
			}
			stocks.add(stock);
		}
		return stocks;
	}

	/**
	 * Wraps the contact in a fresh message so outside callers can reuse the same favorites query.
	 */
	public List<Stock> qryStockFavorite(String contact) {
		InstanceMessage msg = new InstanceMessage();
		msg.setContact(contact);
		return qryStockFavorite(msg);
	}

	/**
	 * Receives stocks that carry a code and optional buy data. The returned list decides which
	 * replies are sent and in what order.
	 */
	protected abstract List<Stock> query(List<Stock> stockSymbol);

}
