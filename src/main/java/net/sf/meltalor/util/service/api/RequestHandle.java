/*
 * Handler contract: answer one InstanceMessage and report replies or errors through the given
 * callback.
 */
package net.sf.meltalor.util.service.api;

import net.sf.meltalor.util.message.InstanceMessage;

public interface RequestHandle {

	public void handle(InstanceMessage msg,ResponseCallback callback) throws Throwable;

}
