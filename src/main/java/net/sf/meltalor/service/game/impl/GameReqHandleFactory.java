/*
 * Chooses the handler for a game request by its biz code, compared case-insensitively. "xkx", "hy"
 * and "flash" map to handles built lazily from the inherited properties, "guess" maps to one
 * GuessHandle made with the factory, and anything else goes to the inherited unknownRequestHandle.
 * Each handler is created once and reused for every later message routed through this factory.
 */
package net.sf.meltalor.service.game.impl;

import net.sf.meltalor.service.game.impl.process.FlashHandle;
import net.sf.meltalor.service.game.impl.process.GuessHandle;
import net.sf.meltalor.service.game.impl.process.HyHandle;
import net.sf.meltalor.service.game.impl.process.XkxHandle;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.impl.AbstractReqHandleFactory;

public class GameReqHandleFactory extends AbstractReqHandleFactory {

	private static final String XKX = "xkx";
	private static final String GUESS = "guess";
	private static final String FLASH = "flash";
	private static final String HY = "hy";
	private GuessHandle guessHandle = new GuessHandle();
	private FlashHandle flashHandle;
	private XkxHandle xkxHandle;
	private HyHandle hyHandle;

	/**
	 * @see net.sf.meltalor.util.service.impl.AbstractReqHandleFactory#getRequestHandle(net.sf.meltalor.util.message.InstanceMessage)
	 */
	public RequestHandle getRequestHandle(InstanceMessage msg) {
		RequestHandle handle = null;
		String bizCode = msg.getBizCode();
		// The biz code is put back in front of the text. Handlers then split "guess 1234" rather
		// than "1234" and read their sub-command or argument at index 1.
		String text = bizCode + " " + msg.getText();
		msg.setText(text);
		if (bizCode.equalsIgnoreCase(XKX)) {
			handle = getXkxHandle();
		} else if (bizCode.equalsIgnoreCase(GUESS)) {
			handle = guessHandle;
		} else if (bizCode.equalsIgnoreCase(FLASH)) {
			handle = getFlashHandle();
		} else if (bizCode.equalsIgnoreCase(HY)) {
			handle = getHyHandle();
		}
		else {
			handle = unknownRequestHandle;
		}
		return handle;
	}

	/**
	 * Synchronized, so concurrent first requests build only one instance.
	 */
	private synchronized XkxHandle getXkxHandle() {
		if (xkxHandle == null) {
			xkxHandle = new XkxHandle(properties);
		}
		return xkxHandle;
	}

	private synchronized HyHandle getHyHandle() {
		if (hyHandle == null) {
			hyHandle = new HyHandle(properties);
		}
		return hyHandle;
	}
	
	private synchronized FlashHandle getFlashHandle() {
		if (flashHandle == null) {
			flashHandle = new FlashHandle(properties);
		}
		return flashHandle;
	}
	

}
