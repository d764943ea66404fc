package net.sf.meltalor.service.tool.impl.process;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

/**
 * 酒店查询:回复指令的帮助
 */
public class RoomHandle extends AbstractRequestHandle {

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		helpHandle.sendHelp(msg, callback);
	}
}
