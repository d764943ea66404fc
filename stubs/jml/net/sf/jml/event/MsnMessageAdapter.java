/*
 * Stand-in for JML's MsnMessageAdapter: a MsnMessageListener that ignores everything.
 */
package net.sf.jml.event;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.message.MsnInstantMessage;

public abstract class MsnMessageAdapter implements MsnMessageListener {

	public void instantMessageReceived(MsnSwitchboard switchboard, MsnInstantMessage message, MsnContact contact) {
	}
}
