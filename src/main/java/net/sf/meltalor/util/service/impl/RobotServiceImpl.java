/*
 * Starts the robot service. It loads the classpath properties file named in the configuration map,
 * launches the Spring context, builds a thread pool, and starts the request dispatch loop on that
 * pool. Subclasses supply the handler factory through createHandleFactory.
 */
package net.sf.meltalor.util.service.impl;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.service.api.RequestHandleFactory;
import net.sf.meltalor.util.service.api.RobotService;

public abstract class RobotServiceImpl extends AbstractStartable implements RobotService {

	public static final String KEY_PROPERTIES_FILE = "properties_file";
	public static final String CORE_POOL_SIZE = "core_pool_size";
	public static final String MAX_POOL_SIZE = "max_pool_size";
	private static final String CONFIG_FILE = "spring_config";

	public static final String DEFAULT_CORE_POOL_SIZE = "15";
	public static final String DEFAULT_MAX_POOL_SIZE = "30";

	private Map<String,Object> configure;

	public RobotServiceImpl(Map<String,Object> configure) {
		this.configure = configure;
	}

	@Override
	protected void startImpl() throws Throwable {
		Properties properties = loadProperties((String)configure.get(KEY_PROPERTIES_FILE));
		// Pool sizes default to 15 core and 30 maximum threads; a value that is not a number
		// throws NumberFormatException, and start fails.
		int corePoolSize = Integer.parseInt(properties.getProperty(CORE_POOL_SIZE, DEFAULT_CORE_POOL_SIZE));
		int maxPoolSize = Integer.parseInt(properties.getProperty(MAX_POOL_SIZE, DEFAULT_MAX_POOL_SIZE));

		// This must come before the factory is built, because the handler and help classes fetch
		// beans from SpringInstance when they are constructed or initialized.
		SpringInstance.launch(properties.getProperty(CONFIG_FILE));

		// Idle threads above the core size end after 10000 ms. Up to 100 tasks wait in the queue;
		// once it is full and all maximum threads are busy, ThreadPoolExecutor's default policy
		// rejects new tasks.
		Executor executor = new ThreadPoolExecutor(
				corePoolSize,maxPoolSize,10000,TimeUnit.MILLISECONDS, new ArrayBlockingQueue(100));
		RequestHandleFactory factory = createHandleFactory();
		factory.setProperties(properties);
		// run is called directly, so it runs on the starting thread, and the dispatch loop is
		// submitted only after it returns.
		new RobotServiceSession(executor,properties).run();
		// The dispatch loop holds one pool thread for good, leaving one fewer thread for request
		// tasks.
		executor.execute(new RequestProcess(executor,properties,factory));
	}

	@Override
	protected void stopImpl() {
	}

	/**
	 * Any failure, including a missing resource (a null stream makes Properties.load throw), is
	 * logged and yields empty or partial properties, so the getProperty defaults apply.
	 */
	private Properties loadProperties(String propertiesFile) {
		Properties p = new Properties();
		try {
			InputStream is = getClass().getClassLoader().getResourceAsStream(propertiesFile);
			p.load(is);
			is.close();
		}catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
		return p;
	}
}
