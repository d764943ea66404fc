/*
 * Adds or removes the sender's favorite stocks, with the second token choosing the action. Tokens
 * from the third on are resolved through StockInfoQuery.qryStock. Add writes each match with an
 * update-then-insert pair of named SQL statements and can carry a buy amount and price. Delete
 * removes every match. The reply is the incoming message with its text replaced.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.util.NumberUtil;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

/**
 * 自选股管理 解析股票编码
 * @see StockInfoQuery
 */
public class StockFavorite implements RequestHandle{

	protected static Logger logger = Logger.getLogger(StockFavorite.class);
	
	private static final String ADD = "add";
	private static final String DEL = "del";
	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

	
	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		InstanceMessage message = null;
		String content = msg.getText();
		String[] temp = content.split(" |,");

		// The text needs at least two tokens. A second token other than add or del raises
		// IllegalArgumentException.
		if (ADD.equalsIgnoreCase(temp[1])) {
			message = addStockFavorite(msg, temp);
		} else if (DEL.equalsIgnoreCase(temp[1])) {
			message = delStockFavorite(msg, temp);
		} else {
			throw new IllegalArgumentException("您输入的参数不正确");
		}
		callback.success(message);
		
	}


	/**
	 * For "f add 600000 1000 10.5", provided neither 1000 nor 10.5 matches 1–4 stocks, 600000 is
	 * the code, the second-to-last token becomes the amount and the last becomes the price.
	 * Unmatched tokens in other positions are ignored.
	 */
	private InstanceMessage addStockFavorite(InstanceMessage msg, String[] parameters) {
		Integer buyAmount = null;
		Double buyPrice = null;
		List<Stock> stocks = new ArrayList<Stock>();
		for (int i = 2; i < parameters.length; i++) {
			List<Stock> temp = StockInfoQuery.qryStock(parameters[i]);
			// 最多匹配4只股票时才视为股票代码, 否则作为买入数量和价格解析
			if (temp != null && temp.size() > 0 && temp.size() < 5) {
				stocks.addAll(temp);
				continue;
			}
			if (i == parameters.length - 2) {
				buyAmount = NumberUtil.parseInteger(parameters[i]);
			} else if (i == parameters.length - 1) {
				buyPrice = NumberUtil.parseDouble(parameters[i]);
			}

		}

		for (Stock cached : stocks) {
			Stock stock = new Stock(cached.getStockCode());
			// Buy data is applied only when both values parsed. Otherwise the zero defaults are
			// written.
			if (buyAmount != null && buyPrice != null) {
				stock.setBuyAmount(buyAmount);
				stock.setBuyPrice(buyPrice);
			}
			try {
				// The update runs first. A changed row means the favorite already exists, so a
				// repeated add overwrites its buy data instead of inserting a duplicate.
				int count = sqlDao.updateBySQLName("UPDATE_STOCKFAVORITE", new Object[] {
						stock.getBuyAmount(), stock.getBuyPrice(), msg.getContact(), stock.getStockCode() });
				if (count > 0) {
					continue;
				}
				sqlDao.updateBySQLName("ADD_STOCKFAVORITE1", new Object[] { msg.getContact(), stock.getStockCode(),
						stock.getBuyAmount(), stock.getBuyPrice() });
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				// A database failure stops the remaining stocks, but rows already written stay in
				// place.
				throw ex;
			}
		}
		// Checked after the loop. When nothing matched, the loop wrote nothing.
		if(stocks.size() == 0){
			throw new IllegalArgumentException("您输入的股票代码不存在");
		}
		msg.setText("您已成功添加自选股");
		return msg;
	}

	/**
	 * A lookup or delete failure for one token is logged and the next token is tried. isDel
	 * becomes true once any token matches, even if its deletes then fail.
	 */
	private InstanceMessage delStockFavorite(InstanceMessage msg, String[] parameters) {
		boolean isDel = false;
		for (int i = 2; i < parameters.length; i++) {
			try {
				List<Stock> stocks = StockInfoQuery.qryStock(parameters[i]);
				if (stocks == null || stocks.size() == 0) {
					continue;
				}
				isDel = true;
				for (Stock stock : stocks) {
					sqlDao.updateBySQLName("DEL_STOCKFAVORITE", new Object[] { msg.getContact(),
							stock.getStockCode() });
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		if (isDel) {
			msg.setText("您已成功删除自选股");
		} else {
			msg.setText("您没有输入欲删除自选股");
		}

		return msg;
	}
}
