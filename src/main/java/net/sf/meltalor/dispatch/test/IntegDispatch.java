/*
 * Runs the dispatch service as a standalone program: it configures log4j from a classpath
 * properties file, gets a factory by passing no settings map, then creates the service and starts
 * it.
 */
package net.sf.meltalor.dispatch.test;

import java.net.URL;

import net.sf.meltalor.dispatch.api.DispatchService;
import net.sf.meltalor.dispatch.api.DispatchServiceFactory;

import org.apache.log4j.PropertyConfigurator;

public final class IntegDispatch
{

    private IntegDispatch()
	{

	}

	public static void main(String[] args) throws Throwable
	{
		/**
		 * 日志配置
		 */
        URL logURL = IntegDispatch.class.getClassLoader().getResource("log4j_dispatch.properties");
        PropertyConfigurator.configure(logURL);

        DispatchServiceFactory factory = DispatchServiceFactory.createFactory(null);
		DispatchService service = factory.createDispatchService();
		service.start();
	}
}
