/*
 * Stand-in for JML's MsnSwitchboardListener: a conversation with a contact has opened.
 */
package net.sf.jml.event;

import net.sf.jml.MsnSwitchboard;

public interface MsnSwitchboardListener {

	void switchboardStarted(MsnSwitchboard switchboard);
}
