/*
 * Lifecycle contract: start may throw, stop does not, and isRunning reports the current state.
 */
package net.sf.meltalor.util.service.api;

public interface Startable {

    /**
     * 是否启动标识.
     * @return
     */
    public boolean isRunning();
    /**
     * 启动服务
     */
    public void start() throws Throwable;

    /**
     * 关闭服务
     */
    public void stop();
}
