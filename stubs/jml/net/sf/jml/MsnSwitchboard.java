/*
 * Stand-in for JML's MsnSwitchboard: an open conversation between a messenger and one contact.
 */
package net.sf.jml;

import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.protocol.outgoing.OutgoingMSG;

/**
 * Holds exactly one contact, unlike JML's switchboard, which can hold several; sendMessage sends
 * only a typing notice.
 */
public class MsnSwitchboard {

	private final MsnMessenger messenger;

	private final MsnContact contact;

	MsnSwitchboard(MsnMessenger messenger, MsnContact contact) {
		this.messenger = messenger;
		this.contact = contact;
	}

	public MsnMessenger getMessenger() {
		return messenger;
	}

	public MsnContact[] getAllContacts() {
		return new MsnContact[] { contact };
	}

	public boolean containContact(Email email) {
		return contact.getEmail().equals(email);
	}

	public void send(OutgoingMSG msg) {
		MsnNetwork.send(messenger.getOwner().getEmail(), contact.getEmail(), msg.getContent());
	}

	public void sendMessage(MsnControlMessage msg) {
		MsnNetwork.show(contact.getEmail(), "[typing] " + msg.getTypingUser());
	}
}
