package net.sf.meltalor.msn.api;

/**
 * 消息处理器服务入口
 * 
 */
public interface MessageHandle
{

    /**
     * 获取消息业务处理器
     * 
     * @return
     */
    Runnable getServicesSession();

    /**
     * 获取出站消息处理器
     * 
     * @return
     */
    OutcomingMsnMsgHandle getOutcomingMsnMsgHandle();
}
