/*
 * Builds a new ManagementServiceImpl from the inherited configure map on each call.
 */
package net.sf.meltalor.service.management.impl;

import net.sf.meltalor.util.service.api.RobotService;
import net.sf.meltalor.util.service.api.RobotServiceFactory;

public class ManagementServiceFactoryImpl extends RobotServiceFactory{
	
	public RobotService createRobotService(){
		return new ManagementServiceImpl(configure);
	}
}
