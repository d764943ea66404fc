/*
 * Management robot service: it passes its configuration to RobotServiceImpl and supplies
 * ManagementReqHandleFactory to route each message.
 */
package net.sf.meltalor.service.management.impl;

import java.util.Map;

import net.sf.meltalor.service.management.api.ManagementService;
import net.sf.meltalor.util.service.api.RequestHandleFactory;
import net.sf.meltalor.util.service.impl.RobotServiceImpl;

public class ManagementServiceImpl extends RobotServiceImpl implements ManagementService{

	public ManagementServiceImpl(Map<String,Object> configure){
		super(configure);
	}
	
	/**
	 * Returns a fresh factory, and with it fresh handler instances, each call.
	 */
	public RequestHandleFactory createHandleFactory() {
		return new ManagementReqHandleFactory();
	}
	
}
