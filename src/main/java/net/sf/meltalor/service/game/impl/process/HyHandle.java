/*
 * Runs the MudHandle behaviour under the game name "hy" with the given properties.
 */
package net.sf.meltalor.service.game.impl.process;

import java.util.Properties;

public class HyHandle extends MudHandle {
	private static final String GAME_NAME = "hy";

	public HyHandle(Properties properties) {
		super(GAME_NAME, properties);
	}
}
