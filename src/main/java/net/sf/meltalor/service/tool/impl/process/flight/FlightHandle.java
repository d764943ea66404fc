package net.sf.meltalor.service.tool.impl.process.flight;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

/**
 * 航班查询
 * the flight search itself comes with the web stand-in's job; until then it answers the command's help
 */
public class FlightHandle extends AbstractRequestHandle {

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		helpHandle.sendHelp(msg, callback);
	}
}
