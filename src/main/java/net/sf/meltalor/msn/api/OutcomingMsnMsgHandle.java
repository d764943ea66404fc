/*
 * Declares handling of an outgoing RobotMessage, plus adding, removing and membership checks of
 * MsnMessenger instances held by the handler.
 */
package net.sf.meltalor.msn.api;

import net.sf.jml.MsnMessenger;
import net.sf.meltalor.util.message.RobotMessage;

/**
 * 出站消息处理器接口
 * 
 */
public interface OutcomingMsnMsgHandle
{

    /**
     * 接收消息处理
     * 
     * @param msg
     */
    void handle(RobotMessage msg);

    void addMessager(MsnMessenger m);

    void delMessager(MsnMessenger m);

    boolean containMessager(MsnMessenger m);
}
