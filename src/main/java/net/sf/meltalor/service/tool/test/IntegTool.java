package net.sf.meltalor.service.tool.test;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.sf.meltalor.dispatch.test.IntegDispatch;
import net.sf.meltalor.util.service.api.RobotService;
import net.sf.meltalor.util.service.api.RobotServiceFactory;

import org.apache.log4j.PropertyConfigurator;

public final class IntegTool {

	private IntegTool() {

	}

	public static void main(String[] args) throws Throwable {
		URL logURL = IntegDispatch.class.getClassLoader().getResource(
				"log4j_tool.properties");
		PropertyConfigurator.configure(logURL);
		Map<String, Object> configure = new HashMap<String, Object>();
		configure.put("implementation",
				"net.sf.meltalor.service.tool.impl.ToolServiceFactoryImpl");
		configure.put("properties_file", "tool.properties");
		RobotServiceFactory factory = RobotServiceFactory
				.createFactory(configure);
		RobotService service = factory.createRobotService();
		service.start();
	}

}
