package net.sf.meltalor.dispatch.api;

import net.sf.meltalor.util.service.api.Startable;

/**
 * 分发服务:在机器人与各业务服务之间转发消息
 *
 */
public interface DispatchService extends Startable {

}
