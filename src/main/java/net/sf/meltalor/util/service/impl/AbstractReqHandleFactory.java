/*
 * Base handler factory: createRequestHandle only delegates to the subclass's getRequestHandle,
 * which can return the shared unknown-request or help handle instead of building a new one.
 */
package net.sf.meltalor.util.service.impl;

import java.util.Properties;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.HelpHandle;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.RequestHandleFactory;

public abstract class AbstractReqHandleFactory implements RequestHandleFactory{

	protected Properties properties;
	/**
	 * These handles are built when the factory is constructed, and HelpHandleImpl fetches Spring
	 * beans in its constructor, so the Spring context must already be launched.
	 */
	protected UnknownRequestHandle unknownRequestHandle = new UnknownRequestHandle();
	protected HelpHandle helpHandle = new HelpHandleImpl();

	@Override
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	@Override
	public RequestHandle createRequestHandle(InstanceMessage msg) {
		return getRequestHandle(msg);
	}

	protected abstract RequestHandle getRequestHandle(InstanceMessage msg);
}
