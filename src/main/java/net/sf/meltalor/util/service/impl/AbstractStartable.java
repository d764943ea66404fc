/*
 * Template for services with a guarded lifecycle: the public start and stop methods keep the
 * running flag and hand the real work to startImpl and stopImpl.
 */
package net.sf.meltalor.util.service.impl;

import net.sf.meltalor.util.service.api.Startable;

import org.apache.log4j.Logger;

public abstract class AbstractStartable implements Startable{

	protected static Logger logger = Logger.getLogger(AbstractStartable.class);

	protected boolean isRunning = false;

	/**
	 * 启动实现
	 */
	protected abstract void startImpl() throws Throwable;

	/**
	 * 停止实现
	 */
	protected abstract void stopImpl();

    /**
     * 是否启动标识
     * @return
     */
    public boolean isRunning(){
    	return isRunning;
    }

	/**
	 * 启动实现
	 * @throws Throwable
	 */
	public final synchronized void start() throws Throwable {
		if(isRunning){
			throw new IllegalStateException("This Service is already running.  Call stop before callling start again");
		}
		// The flag is set only after startImpl returns, so a start that fails leaves the service
		// stopped and start can be called again.
		startImpl();
		isRunning = true;
	}

	/**
	 * 停止实现
	 */
	public void stop() {
		if(! isRunning) return;
		// The flag is cleared before stopImpl runs, so a repeated stop call returns at once.
		isRunning = false;
		stopImpl();
		return;
	}
}
