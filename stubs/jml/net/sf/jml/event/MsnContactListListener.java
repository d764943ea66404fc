/*
 * Stand-in for JML's MsnContactListListener: someone added or removed the robot (while it was online, or
 * while it was offline: pending, told at login); the robot's own removal of a contact from a list completed.
 */
package net.sf.jml.event;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnContactPending;
import net.sf.jml.MsnList;
import net.sf.jml.MsnMessenger;

public interface MsnContactListListener {

	void contactAddedMe(MsnMessenger messenger, MsnContact contact);

	void contactAddedMe(MsnMessenger messenger, MsnContactPending[] pending);

	void contactRemovedMe(MsnMessenger messenger, MsnContact contact);

	void contactRemoveCompleted(MsnMessenger messenger, MsnContact contact, MsnList list);
}
