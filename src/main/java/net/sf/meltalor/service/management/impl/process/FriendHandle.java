/*
 * Records the comma-separated friends a contact says they introduced, then reads the contact's
 * total and builds a reply. A total of ten or more runs MOD_VIP.
 */
package net.sf.meltalor.service.management.impl.process;

import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

/**
 * 朋友索引:联系人告诉机器人哪些联系人是他介绍的,介绍满10位成为VIP
 *
 */
public class FriendHandle implements RequestHandle {
	private static final int VIP_FRIENDS = 10;
	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

	@Override
	@SuppressWarnings("unchecked")
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		// Blank text is rejected before any update; null text throws NullPointerException here.
		if (msg.getText().trim().length() == 0) {
			throw new IllegalArgumentException();
		}
		String contact = msg.getContact();
		int count = 0;
		// Splitting on commas with optional spaces turns "a, b ,c" into three names. Each trimmed
		// name is passed twice to ADD_FRIEND, and count adds up the rows each update reports.
		for (String friend : msg.getText().split(" *, *")) {
			// 只记录已经加入机器人,且没有被介绍过的朋友
			count += sqlDao.updateBySQLName("ADD_FRIEND", new Object[] { contact, friend.trim(), friend.trim() });
		}
		List<Map> list = sqlDao.qryBySQLName("QRY_FRIEND_COUNT", new Object[] { contact });
		// FRIENDCOUNT is read from the first row through toString, so any numeric column type
		// parses.
		int total = Integer.parseInt(list.get(0).get("FRIENDCOUNT").toString());

		StringBuffer text = new StringBuffer("您这次介绍了" + count + "位朋友,一共介绍了" + total + "位朋友.");
		// MOD_VIP runs on every call once the total reaches ten; below ten, a hint is added only
		// when this call recorded nobody.
		if (total >= VIP_FRIENDS) {
			sqlDao.updateBySQLName("MOD_VIP", new Object[] { contact });
			text.append("\r\n您已经成为VIP用户!");
		} else if (count == 0) {
			text.append("\r\n请先让您的朋友加入机器人,再告诉机器人.");
		}
		msg.setText(text.toString());
		callback.success(msg);
	}
}
