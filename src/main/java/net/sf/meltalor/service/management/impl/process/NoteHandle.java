/*
 * Stores a non-blank note with the contact and robot through ADD_NOTE, then reuses the message to
 * reply with a thank-you. Blank text throws IllegalArgumentException before anything is written.
 */
package net.sf.meltalor.service.management.impl.process;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

/**
 * 便笺:联系人给作者留言
 *
 */
public class NoteHandle implements RequestHandle {
	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		if (msg.getText().trim().length() == 0) {
			throw new IllegalArgumentException();
		}
		sqlDao.updateBySQLName("ADD_NOTE", new Object[] { msg.getContact(), msg.getRobot(), msg.getText() });
		msg.setText("谢谢您的留言,作者会尽快处理!");
		callback.success(msg);
	}
}
