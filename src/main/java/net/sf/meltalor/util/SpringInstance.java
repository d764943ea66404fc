package net.sf.meltalor.util;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Spring容器的唯一实例
 *
 */
public final class SpringInstance {

	protected static Logger logger = Logger.getLogger(SpringInstance.class);

	// 未指定配置文件时使用的缺省配置
	private static final String DEFAULT_CONFIG = "spring_config.xml";

	private static volatile ApplicationContext context;

	private SpringInstance() { }

	/**
	 * 启动Spring容器,已启动则不再重复启动
	 * @param configLocation classpath中的配置文件,为空时使用spring_config.xml
	 */
	public static synchronized void launch(String configLocation) {
		if (context != null) {
			return;
		}
		if (configLocation == null) {
			configLocation = DEFAULT_CONFIG;
		}
		logger.info("launch spring: " + configLocation);
		context = new ClassPathXmlApplicationContext(configLocation);
	}

	/**
	 * 取得Bean,容器未启动时以缺省配置启动
	 * @param name
	 * @return
	 */
	public static Object getBean(String name) {
		launch(DEFAULT_CONFIG);
		return context.getBean(name);
	}
}
