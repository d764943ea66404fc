/*
 * Declares a RobotService subtype that adds no members of its own.
 */
package net.sf.meltalor.service.tool.api;

import net.sf.meltalor.util.service.api.RobotService;

public interface SearchService extends RobotService {
	
}
