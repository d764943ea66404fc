/*
 * Stand-in for JML's MsnMessenger: one account on the in-memory network (see MsnNetwork). login() puts it on the
 * network and fires loginCompleted; what comes from the network fires the listeners registered here, on the
 * network's thread.
 */
package net.sf.jml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.jml.event.MsnContactListListener;
import net.sf.jml.event.MsnMessageListener;
import net.sf.jml.event.MsnMessengerListener;
import net.sf.jml.event.MsnSwitchboardListener;
import net.sf.jml.message.MsnInstantMessage;

/**
 * Keeps one account's contacts, open conversations and listener lists for the in-memory network.
 * login registers with MsnNetwork, fires loginCompleted, then reports adds made while offline as
 * one contactAddedMe batch. The network's thread then calls switchboard, received and addedBy to
 * fire the remaining listeners.
 */
public class MsnMessenger {

	private final Owner owner;

	private final ContactList contactList = new ContactList();

	private final ActiveWindowManager activeWindowManager = new ActiveWindowManager();

	private final List<MsnSwitchboard> switchboards = new CopyOnWriteArrayList<MsnSwitchboard>();

	private final List<MsnMessengerListener> messengerListeners = new CopyOnWriteArrayList<MsnMessengerListener>();

	private final List<MsnContactListListener> contactListListeners = new CopyOnWriteArrayList<MsnContactListListener>();

	private final List<MsnMessageListener> messageListeners = new CopyOnWriteArrayList<MsnMessageListener>();

	private final List<MsnSwitchboardListener> switchboardListeners = new CopyOnWriteArrayList<MsnSwitchboardListener>();

	private MsnProtocol protocol = MsnProtocol.MSNP15;

	private long loginTime;

	public MsnMessenger(String email, String password) {
		owner = new Owner(Email.parseStr(email), password);
	}

	public Owner getOwner() {
		return owner;
	}

	public void setSupportedProtocol(MsnProtocol[] protocols) {
		// Takes the first listed protocol as the one in use, with no negotiation with a server; an
		// empty array throws.
		protocol = protocols[0];
	}

	public MsnProtocol getActualMsnProtocol() {
		return protocol;
	}

	// the in-memory network keeps no protocol log
	public void setLogIncoming(boolean log) {
	}

	public void setLogOutgoing(boolean log) {
	}

	public void addMessengerListener(MsnMessengerListener listener) {
		messengerListeners.add(listener);
	}

	public void addContactListListener(MsnContactListListener listener) {
		contactListListeners.add(listener);
	}

	public void addMessageListener(MsnMessageListener listener) {
		messageListeners.add(listener);
	}

	public void addSwitchboardListener(MsnSwitchboardListener listener) {
		switchboardListeners.add(listener);
	}

	/**
	 * when login() was last called, 0 before
	 */
	public long getLoginTime() {
		return loginTime;
	}

	public void login() {
		loginTime = System.currentTimeMillis();
		List<MsnContactPending> pending = MsnNetwork.login(this);
		for (MsnMessengerListener listener : messengerListeners) {
			listener.loginCompleted(this);
		}
		if (!pending.isEmpty()) {
			MsnContactPending[] array = pending.toArray(new MsnContactPending[0]);
			for (MsnContactListListener listener : contactListListeners) {
				listener.contactAddedMe(this, array);
			}
		}
	}

	public void logout() {
		if (!MsnNetwork.logout(this)) {
			return;
		}
		switchboards.clear();
		for (MsnMessengerListener listener : messengerListeners) {
			listener.logout(this);
		}
	}

	public void sendText(Email email, String text) {
		MsnNetwork.send(owner.getEmail(), email, text);
	}

	/**
	 * The friendly name and group are ignored in this stub; the contact only joins FL and no
	 * listener is told.
	 */
	public void addFriend(Email email, String friendlyName, String group) {
		contactList.get(email).setInList(MsnList.FL, true);
	}

	public void removeFriend(MsnList list, Email email) {
		MsnContact contact = contactList.get(email);
		contact.setInList(list, false);
		for (MsnContactListListener listener : contactListListeners) {
			listener.contactRemoveCompleted(this, contact, list);
		}
	}

	/**
	 * The block flag is ignored in this stub: the contact only leaves FL, which fires
	 * contactRemoveCompleted.
	 */
	public void removeFriend(Email email, boolean block) {
		removeFriend(MsnList.FL, email);
	}

	public ContactList getContactList() {
		return contactList;
	}

	public MsnSwitchboard[] getActiveSwitchboards() {
		return switchboards.toArray(new MsnSwitchboard[0]);
	}

	public ActiveWindowManager getActiveWindowManager() {
		return activeWindowManager;
	}

	@Override
	public String toString() {
		return "MsnMessenger[" + owner.getEmail() + "]";
	}

	// what the network brings, on its thread

	/**
	 * the conversation with that contact, opened (switchboardStarted) if there is none
	 */
	MsnSwitchboard switchboard(Email with) {
		for (MsnSwitchboard switchboard : switchboards) {
			if (switchboard.containContact(with)) {
				return switchboard;
			}
		}
		MsnSwitchboard switchboard = new MsnSwitchboard(this, contactList.get(with));
		switchboards.add(switchboard);
		for (MsnSwitchboardListener listener : switchboardListeners) {
			listener.switchboardStarted(switchboard);
		}
		return switchboard;
	}

	void received(Email from, String text) {
		MsnSwitchboard switchboard = switchboard(from);
		MsnInstantMessage message = new MsnInstantMessage();
		message.setContent(text);
		for (MsnMessageListener listener : messageListeners) {
			listener.instantMessageReceived(switchboard, message, contactList.get(from));
		}
	}

	void addedBy(Email email, boolean added) {
		MsnContact contact = contactList.get(email);
		contact.setInList(MsnList.RL, added);
		for (MsnContactListListener listener : contactListListeners) {
			if (added) {
				listener.contactAddedMe(this, contact);
			} else {
				listener.contactRemovedMe(this, contact);
			}
		}
	}

	/**
	 * the account's own user: address, password, status, display name, personal message and picture
	 */
	public static class Owner {

		private final Email email;

		private final String password;

		private MsnUserStatus status;

		private String displayName;

		private String personalMessage;

		private MsnObject displayPicture;

		Owner(Email email, String password) {
			this.email = email;
			this.password = password;
			this.displayName = email.getEmailAddress();
		}

		public Email getEmail() {
			return email;
		}

		public String getPassword() {
			return password;
		}

		public void setInitStatus(MsnUserStatus status) {
			this.status = status;
		}

		public void setStatus(MsnUserStatus status) {
			this.status = status;
		}

		public void setInitDisplayPicture(MsnObject displayPicture) {
			this.displayPicture = displayPicture;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getPersonalMessage() {
			return personalMessage;
		}

		public void setPersonalMessage(String personalMessage) {
			this.personalMessage = personalMessage;
		}
	}

	/**
	 * the contacts this account knows, in the order they came
	 */
	public static class ContactList {

		private final Map<Email, MsnContact> contacts = new HashMap<Email, MsnContact>();

		private final List<MsnContact> order = new ArrayList<MsnContact>();

		public synchronized MsnContact[] getContacts() {
			return order.toArray(new MsnContact[0]);
		}

		synchronized MsnContact get(Email email) {
			MsnContact contact = contacts.get(email);
			if (contact == null) {
				contact = new MsnContact(email);
				contacts.put(email, contact);
				order.add(contact);
			}
			return contact;
		}
	}

	/**
	 * the activity windows (a web page beside the conversation) this account opened for its contacts; one with a
	 * data channel also gets what the contact types. Every line on the in-memory network comes from an IM window.
	 */
	public class ActiveWindowManager {

		private final Map<Email, Integer> channels = new HashMap<Email, Integer>();

		public boolean isIM(Email email) {
			return true;
		}

		public synchronized boolean isChannelData(Email email) {
			Integer type = channels.get(email);
			return type != null && type != 0;
		}

		public synchronized void invite(Email email, String url, String name, int channelDataType) {
			channels.put(email, channelDataType);
			MsnNetwork.show(email, "[activity] " + name + " " + url);
		}

		public void sendData(Email email, String data) {
			MsnNetwork.show(email, "[data] " + data);
		}
	}
}
