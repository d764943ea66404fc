/*
 * Clears the cached SQL group, help_ entries and the command, alias, pattern, forbidden and
 * advertisement entries, so later lookups read them again. It then replies by reusing the incoming
 * message with a confirmation text.
 */
package net.sf.meltalor.service.management.impl.process;

import net.sf.meltalor.service.management.impl.ConstantField;
import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

/**
 * 数据字典:清除缓存中的SQL,指令树,别名,模式,帮助等,使数据库中的修改立即生效
 *
 */
public class DatabaseHandle implements RequestHandle {
	private Cache cache = (Cache) SpringInstance.getBean("cache");

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		cache.flushGroup("SQL");
		cache.flushPattern("help_");
		cache.flushEntry(ConstantField.CACHE_COMMAND);
		cache.flushEntry(ConstantField.CACHE_ALIAS_PUBLIC);
		cache.flushEntry(ConstantField.CACHE_ALIAS_PRIVATE);
		cache.flushEntry(ConstantField.CACHE_PATTERNCOMMAND);
		cache.flushEntry(ConstantField.CACHE_FORBIDDEN);
		cache.flushEntry(ConstantField.CACHE_ADVERTISE);
		// The request message is reused as the reply, with only its text replaced.
		msg.setText("数据字典已经重新装载");
		callback.success(msg);
	}
}
