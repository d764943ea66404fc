/*
 * Compares the message text case-insensitively with ConstantField.ADD or DEL. ADD runs ADD_CONTACT
 * with contact and robot, and DEL runs DEL_CONTACT with the contact alone; the callback is not
 * used.
 */
package net.sf.meltalor.service.management.impl.process;

import net.sf.meltalor.service.management.impl.ConstantField;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

/**
 * 联系人:机器人报告被联系人加入(add)或删除(del)
 *
 */
public class ContactHandle implements RequestHandle {
	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		if (ConstantField.ADD.equalsIgnoreCase(msg.getText())) {
			sqlDao.updateBySQLName("ADD_CONTACT", new Object[] { msg.getContact(), msg.getRobot() });
		} else if (ConstantField.DEL.equalsIgnoreCase(msg.getText())) {
			sqlDao.updateBySQLName("DEL_CONTACT", new Object[] { msg.getContact() });
		} else {
			// Any other text, null included, is rejected with IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}
}
