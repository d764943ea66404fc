package net.sf.meltalor.msn.api;

import net.sf.meltalor.util.service.api.Startable;

/**
 * 消息服务
 * 
 */
public interface MessageService extends Startable
{

    /**
     * 注入消息处理器
     * 
     * @param messageHandle
     */
    void setMessageHandle(MessageHandle messageHandle);

}
