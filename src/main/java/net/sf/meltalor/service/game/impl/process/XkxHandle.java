/*
 * Sets the game name xkx, so connections read the xkx_mud_ip and xkx_mud_port properties.
 */
package net.sf.meltalor.service.game.impl.process;

import java.util.Properties;

public class XkxHandle extends MudHandle{
	private static final String GAME_NAME = "xkx";

	public XkxHandle(Properties properties){
		super(GAME_NAME, properties);
	}
}
