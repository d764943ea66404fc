/*
 * Chooses the handler for each incoming message; RobotServiceImpl gives it the loaded service
 * properties once, at startup.
 */
package net.sf.meltalor.util.service.api;

import java.util.Properties;

import net.sf.meltalor.util.message.InstanceMessage;

public interface RequestHandleFactory {

	public RequestHandle createRequestHandle(InstanceMessage msg);

	public void setProperties(Properties properties);

}
