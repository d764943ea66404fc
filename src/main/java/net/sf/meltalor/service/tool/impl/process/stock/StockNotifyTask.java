/*
 * Sends alerts whose price condition is met. It reads them via QRY_STOCKNOTIFY and pushes a red,
 * non-request message from the robot address to each contact onto Queue. It then runs
 * UPDATE_NOTIFIED and then DEL_NOTIFIED as batches over the same alert ids.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.impl.Queue;

public class StockNotifyTask {
	private TiSqlDao sqlDao;

	public void setSqlDao(TiSqlDao sqlDao) {
		this.sqlDao = sqlDao;
	}

	public void notifyTask() {
		List<Map> list = sqlDao.qryBySQLName("QRY_STOCKNOTIFY", null);
		// Row i of args holds the id of alert i, so both batches cover exactly the alerts just
		// pushed.
		Object[][] args = new Object[list.size()][];
		for (int i = 0; i < list.size(); i++) {
			Map map = list.get(i);
			String robot = (String) map.get("ROBOTEMAIL");
			String contact = (String) map.get("CONTACTEMAIL");
			String content = new StringBuilder("[提醒]\r\n").append(
					map.get("STOCKNAME")).append("[")
					.append(map.get("STOCKCODE")).append("]").append("已经达到您设定的")
					.append(map.get("STOCKPRICE")).append("元的价位").toString();

			InstanceMessage msg = new InstanceMessage(robot, contact, content);
			msg.setColor(0xff0000);
			msg.setRequest(false);
			Queue.pushResponse(msg);
			args[i] = new Object[] { map.get("STOCKNOTIFYID") };
		}
		sqlDao.batchUpdateBySQLName("UPDATE_NOTIFIED", args);
		sqlDao.batchUpdateBySQLName("DEL_NOTIFIED", args);
	}
}
