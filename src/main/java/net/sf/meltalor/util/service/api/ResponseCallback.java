package net.sf.meltalor.util.service.api;

import java.util.List;

import net.sf.meltalor.util.message.RobotMessage;

/**
 * Receives the replies, or the failure, for one request.
 */
public interface ResponseCallback {

	/**
	 * 接受成功.
	 *
	 * @param message
	 */
	public void success(RobotMessage message);

	/**
	 * 接受成功.
	 *
	 * @param messages
	 */
	public void success(List<? extends RobotMessage> messages);

	/**
	 * 接受失败.
	 * @param t
	 */
	public void failure(Throwable t);

	/**
	 * 解析消息.
	 */
	public void parse(RobotMessage message);
}
