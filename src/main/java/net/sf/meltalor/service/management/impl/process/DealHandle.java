/*
 * Replies by setting the message text to getProperty("DEAL_INFO", null) and passing the same
 * message to callback.success.
 */
package net.sf.meltalor.service.management.impl.process;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

/**
 * 交易:联系作者/广告/捐赠的信息(系统参数DEAL_INFO)
 *
 */
public class DealHandle extends AbstractRequestHandle {

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		msg.setText(getProperty("DEAL_INFO", null));
		callback.success(msg);
	}
}
