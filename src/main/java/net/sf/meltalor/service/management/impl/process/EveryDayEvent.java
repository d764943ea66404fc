/*
 * A log event that sends each contact the day's entries at most once per day. A cache key per
 * contact holds the day last served; when it differs, QRY_EVERYDAY is queried for today. Each row
 * becomes a clone of the trigger message, marked single with no callback, and all of them go out
 * in one success call.
 */
package net.sf.meltalor.service.management.impl.process;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.management.api.RobotLogEvent;
import net.sf.meltalor.service.management.impl.ConstantField;
import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;

/**
 * 每日信息(每日一笑,每日一句...):每个联系人每天推送一次
 *
 */
public class EveryDayEvent implements RobotLogEvent {
	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	private Cache cache = (Cache) SpringInstance.getBean("cache");

	@Override
	@SuppressWarnings("unchecked")
	public void fire(InstanceMessage message, ResponseCallback callback) {
		// The day key holds only month and day, so the same key recurs every year.
		String today = new SimpleDateFormat("MMdd").format(new Date());
		String key = ConstantField.EVERYDAY + message.getContact();
		if (today.equals(cache.getFromCache(key))) {
			return;
		}
		// The marker is stored before the query runs, so a query that throws still blocks further
		// attempts for this contact that day.
		cache.putInCache(key, today, ConstantField.REFRESH_DAY);

		List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
		List<Map> list = sqlDao.qryBySQLName("QRY_EVERYDAY", new Object[] { today });
		for (Map map : list) {
			InstanceMessage temp = (InstanceMessage) message.clone();
			temp.setCallback(InstanceMessage.CALLBACK_TYPE_NONE);
			temp.setSingle(true);
			temp.setText("[" + map.get("TYPE") + "]\r\n" + map.get("CONTENT"));
			messages.add(temp);
		}
		// success is called even when the query returns no rows, with an empty list.
		callback.success(messages);
	}
}
