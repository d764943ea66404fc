/*
 * Robot service for games. It hands its configuration to RobotServiceImpl, and each
 * createHandleFactory call returns a new GameReqHandleFactory that routes requests to the game
 * handlers.
 */
package net.sf.meltalor.service.game.impl;

import java.util.Map;

import net.sf.meltalor.service.game.api.GameService;
import net.sf.meltalor.util.service.api.RequestHandleFactory;
import net.sf.meltalor.util.service.impl.RobotServiceImpl;

/**
 * default implementation of the game service.
 * 
 * 
 */
public class GameServiceImpl extends RobotServiceImpl implements GameService {

	public GameServiceImpl(Map<String, Object> configure) {
		super(configure);
	}

	public RequestHandleFactory createHandleFactory() {
		return new GameReqHandleFactory();
	}
}
