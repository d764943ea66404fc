/*
 * Answers a request that no other handler recognizes by passing the message and callback to
 * sendHelp on a HelpHandleImpl.
 */
package net.sf.meltalor.util.service.impl;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.HelpHandle;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

/**
 * 无法识别请求的处理类
 *
 */
public class UnknownRequestHandle implements RequestHandle {

    /**
     * Every handler instance creates its own HelpHandleImpl.
     */
    private HelpHandle helpHandle = new HelpHandleImpl();

    /**
     * 向客户端提供帮助
     *
     * @param msg      　From到请求的参数信息
     * @param callback
     */
    public void handle(InstanceMessage msg, ResponseCallback callback) {
        helpHandle.sendHelp(msg, callback);
    }
}
