/*
 * Stand-in for JML's MsnMessageListener: a line came in on a switchboard.
 */
package net.sf.jml.event;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.message.MsnInstantMessage;

public interface MsnMessageListener {

	void instantMessageReceived(MsnSwitchboard switchboard, MsnInstantMessage message, MsnContact contact);
}
