/*
 * Builds, by reflection, the RobotServiceFactory subclass named in a configuration map, then hands
 * that map to the new instance for its createRobotService to read. Callers use the static
 * createFactory and then call createRobotService on the result.
 */
package net.sf.meltalor.util.service.api;

import java.util.Map;

public abstract class RobotServiceFactory {

/**
 * Map key whose value must be the fully qualified name of a concrete subclass with a public
 * no-argument constructor.
 */
public static final String KEY_IMPLEMENTATION_CLASS = "implementation";

	protected Map<String,Object> configure;

	public abstract RobotService createRobotService();

	public Map<String, Object> getConfigure() {
		return configure;
	}

	public void setConfigure(Map<String, Object> configure) {
		this.configure = configure;
	}

	/**
	 * Throws IllegalArgumentException when the key is absent or its value is not a String,
	 * ClassCastException from asSubclass when the class is not a RobotServiceFactory, and
	 * RuntimeException wrapping lookup or instantiation failures.
	 */
	public static RobotServiceFactory createFactory(Map<String,Object> map) {
		String className = null;
		if(map != null){
			Object tmp = map.get(KEY_IMPLEMENTATION_CLASS);
			if(tmp == null || !(tmp instanceof String)){
				throw new IllegalArgumentException(
						"key=MediaFactory.KEY_IMPLEMENTATION_CLASS must be of type String and wasn't");
			}
			className = (String)tmp;
		}

		RobotServiceFactory retVal = null;
		try {
            Class<? extends RobotServiceFactory> theClass = Class
                    .forName(className).asSubclass(RobotServiceFactory.class);
            retVal = theClass.newInstance();
            // The factory keeps a reference to the caller's map itself, not a copy.
            retVal.setConfigure(map);
            return retVal;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(
                "Class not found.  See the exception causing this one for more info.",
                e);
        } catch (InstantiationException e) {
        	throw new RuntimeException("bug", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("bug", e);
		}
	}


}
