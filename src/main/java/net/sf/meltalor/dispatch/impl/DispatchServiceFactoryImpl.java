package net.sf.meltalor.dispatch.impl;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import net.sf.meltalor.dispatch.api.DispatchService;
import net.sf.meltalor.dispatch.api.DispatchServiceFactory;

import org.apache.log4j.Logger;

/**
 * Reads dispatch.properties from the class path in the constructor. configure then overwrites
 * entries with the map's String values. Every DispatchServiceImpl created here receives that same
 * Properties object.
 */
public class DispatchServiceFactoryImpl extends DispatchServiceFactory {

	protected static Logger logger = Logger.getLogger(DispatchServiceFactoryImpl.class);

	private static final String PROPERTIES_FILE = "dispatch.properties";

	private Properties properties;

	public DispatchServiceFactoryImpl() {
		properties = readProperties(PROPERTIES_FILE);
	}

	/**
	 * map中的字符串值覆盖dispatch.properties中的同名参数
	 */
	@Override
	protected void configure(Map<String, Object> map) {
		if (map == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// Only String values are copied, so the Implementation class name chosen by
			// createFactory also lands in the properties.
			if (entry.getValue() instanceof String) {
				properties.setProperty(entry.getKey(), (String) entry.getValue());
			}
		}
	}

	@Override
	public DispatchService createDispatchService() {
		return new DispatchServiceImpl(properties);
	}

	private Properties readProperties(String propertiesFile) {
		Properties p = new Properties();
		// A missing resource yields a null stream, and load then throws; the error is logged and
		// an empty Properties is returned instead.
		try (InputStream is = getClass().getClassLoader().getResourceAsStream(propertiesFile)) {
			p.load(is);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return p;
	}
}
