/*
 * Base for request handlers: gives each subclass the Spring-managed cache and SQL DAO, its own
 * help handle, and access to properties read through DBPropertiesUtil.
 */
package net.sf.meltalor.util.service.impl;

import java.util.Properties;

import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.DBPropertiesUtil;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.service.api.HelpHandle;
import net.sf.meltalor.util.service.api.RequestHandle;

public abstract class AbstractRequestHandle implements RequestHandle {
	/**
	 * These static fields are resolved when the class is first initialized, so SpringInstance must
	 * be launched before any handler class is loaded.
	 */
	protected static Cache cache = (Cache) SpringInstance.getBean("cache");
	protected static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
	protected HelpHandle helpHandle = new HelpHandleImpl();

	/**
	 * The lock is held on the handle instance, so calls made through different handles do not wait
	 * for each other.
	 */
	protected synchronized Properties getProperties(){
		return DBPropertiesUtil.getProperties();
	}

	protected synchronized String getProperty(String name,String defaultValue) {
		return DBPropertiesUtil.getProperty(name, defaultValue);
	}

}
