/*
 * Builds a dispatch factory by reflection. createFactory picks a class name from the map, or the
 * default implementation when the map is null or has no entry. It instantiates that class with its
 * no-argument constructor, then passes the same map to configure before returning it.
 */
package net.sf.meltalor.dispatch.api;

import java.util.Map;

/**
 * Factory for creating {@link DispatchService}
 *
 */
public abstract class DispatchServiceFactory {

	public static final String KEY_IMPLEMENTATION_CLASS = "Implementation";

	public static final String VAL_IMPLEMENTATION_CLASS = "net.sf.meltalor.dispatch.impl.DispatchServiceFactoryImpl";

	/**
	 * 创建工厂
	 *
	 * @param map
	 * @return
	 */
	public static DispatchServiceFactory createFactory(Map<String, Object> map) {
		String className = VAL_IMPLEMENTATION_CLASS;
		if (map != null) {
			Object tmp = map.get(KEY_IMPLEMENTATION_CLASS);
			// A non-String value for the Implementation key is rejected rather than converted; a
			// null value counts as absent.
			if (tmp != null && !(tmp instanceof String)) {
				throw new IllegalArgumentException("key=DispatchServiceFactory.KEY_IMPLEMENTATION_CLASS must be of type String and wasn't");
			}
			if (tmp != null) {
				className = (String) tmp;
			}
		}
		try {
			// asSubclass throws ClassCastException when the named class does not extend this
			// factory, and that exception is not caught below.
			Class<? extends DispatchServiceFactory> theClass = Class.forName(className).asSubclass(DispatchServiceFactory.class);
			DispatchServiceFactory retVal = theClass.newInstance();
			retVal.configure(map);
			return retVal;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Class not found.  See the exception causing this one for more info.", e);
		} catch (InstantiationException e) {
			throw new RuntimeException("bug", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("bug", e);
		}
	}

	protected abstract void configure(Map<String, Object> map);

	/**
	 * 创建DispatchService实例
	 *
	 * @return
	 */
	public abstract DispatchService createDispatchService();
}
