/*
 * Management robot service contract; adds nothing to the inherited RobotService operations.
 */
package net.sf.meltalor.service.management.api;

import net.sf.meltalor.util.service.api.RobotService;

public interface ManagementService extends RobotService{
	
}
