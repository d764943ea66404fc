/*
 * Picks a concrete factory by class name, either a default or one given in a settings map. It
 * instantiates that class by reflection and passes it the same map. The instance then creates the
 * account, message and MSN robot services, so callers depend only on this abstract type.
 */
package net.sf.meltalor.msn.api;

import java.util.Map;

/**
 * 
 * Factory for creating {@link MsnServiceFactory}
 * 
 */
public abstract class MsnServiceFactory
{
    public static final String KEY_IMPLEMENTATION_CLASS = "Implementation";
    
    public static final String VAL_IMPLEMENTATION_CLASS = "net.sf.meltalor.msn.impl.MsnServiceFactoryImpl";
    
    /**
     * 创建工厂
     * 
     * @param map
     * @return
     */
    @SuppressWarnings("unchecked")
    public static MsnServiceFactory createFactory(Map<String, Object> map)
    {
        // A null map, or a map without the "Implementation" key, leaves the default class name in
        // place.
        String className = VAL_IMPLEMENTATION_CLASS;
        if (map != null)
        {
            Object tmp = map.get(KEY_IMPLEMENTATION_CLASS);
            
            // A value that is not a String is rejected before any class loading happens.
            if (tmp != null && !(tmp instanceof String))
            {
                throw new IllegalArgumentException("key=MediaFactory.KEY_IMPLEMENTATION_CLASS must be of type String and wasn't");
            }
            if (tmp != null)
            {
                className = (String)tmp;
            }
        }
        MsnServiceFactory retVal = null;
        try
        {
            // asSubclass throws ClassCastException, which is not caught here, if the named class
            // does not extend this factory; newInstance needs an accessible no-argument
            // constructor.
            Class< ? extends MsnServiceFactory> theClass = Class.forName(className).asSubclass(MsnServiceFactory.class);
            retVal = theClass.newInstance();
            // configure receives the map unchanged, so it may be null.
            retVal.configure(map);
            
            return retVal;
        }
        
        // handle the exceptions gracefully
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("Class not found.  See the exception causing this one for more info.", e);
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException("bug", e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("bug", e);
        }
        
    }
    
    protected abstract void configure(Map<String, Object> map);
    
    /**
     * 创建MsnService实例
     * 
     * @return 返回MsnService实例
     */
    public abstract MsnService createRobotService();
    
    /**
     * 创建AccountService
     * 
     * @return
     */
    public abstract AccountService createAccountService();
    
    /**
     * 创建MessageService
     * 
     * @return
     */
    public abstract MessageService createMessageService();
}
