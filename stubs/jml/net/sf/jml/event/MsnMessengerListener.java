package net.sf.jml.event;

import net.sf.jml.MsnMessenger;

/**
 * Stand-in for JML's MsnMessengerListener: a messenger has logged in or out.
 */
public interface MsnMessengerListener {

	void loginCompleted(MsnMessenger messenger);

	void logout(MsnMessenger messenger);
}
