/*
 * Boots a robot service: log4j is set up from a classpath properties file, then a settings map
 * naming the factory implementation class and a properties file goes to RobotServiceFactory, whose
 * service is created and started.
 */
package net.sf.meltalor.service.read.test;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.sf.meltalor.dispatch.test.IntegDispatch;
import net.sf.meltalor.util.service.api.RobotService;
import net.sf.meltalor.util.service.api.RobotServiceFactory;

import org.apache.log4j.PropertyConfigurator;

public final class IntegRead {

	private IntegRead() {

	}

	public static void main(String[] args) throws Throwable {
		// The resource is looked up through IntegDispatch's class loader, so it must be on that
		// loader's classpath.
		URL logURL = IntegDispatch.class.getClassLoader().getResource(
				"log4j_read.properties");
		PropertyConfigurator.configure(logURL);
		Map<String, Object> configure = new HashMap<String, Object>();
		configure.put("implementation",
				"net.sf.meltalor.service.read.impl.ReadServiceFactoryImpl");
		configure.put("properties_file", "read.properties");
		RobotServiceFactory factory = RobotServiceFactory
				.createFactory(configure);
		RobotService service = factory.createRobotService();
		service.start();
	}

}
