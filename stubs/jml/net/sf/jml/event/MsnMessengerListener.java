/*
 * Stand-in for JML's MsnMessengerListener: a messenger has logged in or out.
 */
package net.sf.jml.event;

import net.sf.jml.MsnMessenger;

public interface MsnMessengerListener {

	void loginCompleted(MsnMessenger messenger);

	void logout(MsnMessenger messenger);
}
