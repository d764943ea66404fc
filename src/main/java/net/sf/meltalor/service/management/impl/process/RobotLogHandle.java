/*
 * Writes every message to ADD_ROBOTLOG. Unless the contact is in CommandHandle's forbidden list,
 * it then hands the message and callback to each registered RobotLogEvent in the order added.
 */
package net.sf.meltalor.service.management.impl.process;

import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.management.api.RobotLogEvent;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

/**
 * 机器人日志:记录联系人输入的每一行,并触发日志事件
 *
 */
public class RobotLogHandle implements RequestHandle {
	protected static Logger logger = Logger.getLogger(RobotLogHandle.class);
	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	private List<RobotLogEvent> events = new ArrayList<RobotLogEvent>();

	public void addRobotLogEvent(RobotLogEvent event) {
		events.add(event);
	}

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		sqlDao.updateBySQLName("ADD_ROBOTLOG", new Object[] { msg.getRobot(), msg.getContact(), msg.getText() });
		// 被禁用的联系人不触发日志事件
		if (CommandHandle.getForbiddenEmail().contains(msg.getContact())) {
			return;
		}
		for (RobotLogEvent event : events) {
			// An exception from one event stops the events after it.
			event.fire(msg, callback);
		}
	}

	/**
	 * 记录机器人的联系人
	 * @param msg
	 */
	public void addContact(InstanceMessage msg) {
		// Uses the same ADD_CONTACT statement and argument order as ContactHandle's add case.
		sqlDao.updateBySQLName("ADD_CONTACT", new Object[] { msg.getContact(), msg.getRobot() });
	}
}
