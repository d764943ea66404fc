package net.sf.meltalor.util.service.api;

import net.sf.meltalor.util.message.InstanceMessage;

/**
 * A request handle that answers with the help for the command of the incoming message.
 */
public interface HelpHandle extends RequestHandle{

	/**
	 * 发送帮助信息.
	 * @param msg
	 * @param callback
	 */
	public void sendHelp(InstanceMessage msg,ResponseCallback callback);

	/**
	 * 获取用户当前支持的最新指令帮助信息
	 * @param msg
	 * @return
	 */
	public Help getHelp(InstanceMessage msg);

}
