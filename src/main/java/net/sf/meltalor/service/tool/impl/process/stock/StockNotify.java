/*
 * Handles a chat command from a contact by splitting its text on single spaces. Five tokens add a
 * price alert, using token 2 as the stock code, token 3 as the comparison and token 4 as the
 * price. Up to three tokens delete alerts. The reply reuses the incoming message with new text.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class StockNotify implements RequestHandle {
	protected static Logger logger = Logger.getLogger(StockNotify.class);

	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		String content = msg.getText();
		InstanceMessage message = null;
		String[] temp = content.split(" ");
		if (temp.length == 5) {
			message = addStockNotify(msg, temp);
		} else if (temp.length <= 3) {
			message = delStockNotify(msg, temp);
		} else {
			// Four tokens, or more than five, throw, and the callback is not called.
			throw new IllegalArgumentException();
		}
		callback.success(message);
	}

	private InstanceMessage addStockNotify(InstanceMessage msg,
			String[] parameters) {
		String stockCode = parameters[2];
		String compare = parameters[3];
		// A non-numeric price throws NumberFormatException before anything is written.
		double price = Double.parseDouble(parameters[4]);
		Object[] args = new Object[] {
				msg.getContact(), msg.getRobot(), stockCode, price, compare };
		sqlDao.updateBySQLName("ADD_STOCKNOTIFY", args);
		msg.setText("已经成功添加股票提醒设置");
		return msg;
	}

	private InstanceMessage delStockNotify(InstanceMessage msg, String[] parameters) {
		// Two tokens delete all of the contact's alerts, and three delete the alert for the code
		// in token 2. A single token deletes nothing but still reports success.
		if (parameters.length == 2) {
			sqlDao.updateBySQLName("DEL_ALLSTOCKNOTIFY", new Object[] {
					msg.getContact() });
		} else if (parameters.length == 3) {
			sqlDao.updateBySQLName("DEL_STOCKNOTIFY", new Object[] {
					msg.getContact(), parameters[2] });
		}
		msg.setText("已经成功删除提醒设置");
		return msg;
	}
}
