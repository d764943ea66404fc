/*
 * Creates the MSN robot, account and message services from one instance. All three share a single
 * thread pool and the properties loaded from robot.properties on the classpath when the factory is
 * built. The settings map passed to configure is ignored.
 */
package net.sf.meltalor.msn.impl;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.meltalor.msn.api.AccountService;
import net.sf.meltalor.msn.api.MessageService;
import net.sf.meltalor.msn.api.MsnService;
import net.sf.meltalor.msn.api.MsnServiceFactory;
import net.sf.meltalor.msn.impl.msg.MessageServiceImpl;

import org.apache.log4j.Logger;

public class MsnServiceFactoryImpl extends MsnServiceFactory
{
    protected static Logger logger = Logger.getLogger(MsnServiceFactoryImpl.class);
    
    private static final String PROPERTIES_FILE = "robot.properties";
    
    /**
     * The pool runs 5 core threads and up to 10 in all. Extra threads end after 10 seconds idle.
     * Up to 10 tasks can wait in the queue, and once that queue and all 10 threads are busy,
     * execute throws RejectedExecutionException.
     */
    private Executor executor = new ThreadPoolExecutor(5, 10, 10000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10));
    
    private Properties properties;
    
    public MsnServiceFactoryImpl()
    {
        properties = readProperties(PROPERTIES_FILE);
    }
    
    @Override
    protected void configure(Map<String, Object> map)
    {
        
    }
    
    @Override
    public MsnService createRobotService()
    {
        return new MsnServiceImpl(executor, properties);
    }
    
    @Override
    public AccountService createAccountService()
    {
        return new AccountServiceImpl(properties);
    }
    
    @Override
    public MessageService createMessageService()
    {
        return new MessageServiceImpl(executor);
    }
    
    private Properties readProperties(String propertiesFile)
    {
        Properties p = new Properties();
        try
        {
            // If the resource is absent the stream is null, load throws NullPointerException, and
            // the error is logged. An empty Properties is returned, so later lookups see no keys.
            InputStream is = getClass().getClassLoader().getResourceAsStream(propertiesFile);
            p.load(is);
            is.close();
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
        }
        return p;
    }
}
