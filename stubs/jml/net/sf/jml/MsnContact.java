/*
 * Stand-in for JML's MsnContact: a contact in a messenger's contact list and the lists it is in.
 */
package net.sf.jml;

import java.util.EnumSet;
import java.util.Set;

public class MsnContact {

	private final Email email;

	private final Set<MsnList> lists = EnumSet.noneOf(MsnList.class);

	MsnContact(Email email) {
		this.email = email;
	}

	public Email getEmail() {
		return email;
	}

	public synchronized boolean isInList(MsnList list) {
		return lists.contains(list);
	}

	synchronized void setInList(MsnList list, boolean in) {
		if (in) {
			lists.add(list);
		} else {
			lists.remove(list);
		}
	}
}
