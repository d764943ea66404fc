/*
 * Builds a GameServiceImpl from the configure map held by the RobotServiceFactory base class.
 */
package net.sf.meltalor.service.game.impl;

import net.sf.meltalor.util.service.api.RobotService;
import net.sf.meltalor.util.service.api.RobotServiceFactory;

/**
 * Factory of GameService.
 * 
 */
public class GameServiceFactoryImpl extends RobotServiceFactory {

	public RobotService createRobotService() {
		return new GameServiceImpl(configure);
	}

}
