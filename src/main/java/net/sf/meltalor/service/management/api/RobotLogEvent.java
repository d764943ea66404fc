/*
 * Callback contract for one robot-log event, which receives a message and reports its result
 * through the given callback.
 */
package net.sf.meltalor.service.management.api;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;

public interface RobotLogEvent {
	public void fire(InstanceMessage msg,ResponseCallback callback);
}
