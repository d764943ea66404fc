/*
 * Applies responses from the dispatcher to the logged-in MSN robot accounts, with handle
 * dispatching by message type and inner type. Instant messages go out over a one-to-one
 * switchboard or through sendText, and activity messages become window invitations. Control texts
 * add, remove or filter contacts, send typing notices or log in another account, and display
 * messages update the status and profile of matching robots. Messengers are looked up by their
 * owner's address in messengerMap, which addMessager and delMessager maintain, and the static
 * filterEmail list is shared with IncomingMsnMsgHandle.
 */
package net.sf.meltalor.msn.impl.msg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.sf.jml.Email;
import net.sf.jml.MsnContact;
import net.sf.jml.MsnList;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.MsnUserStatus;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnInstantMessage;
import net.sf.jml.protocol.outgoing.OutgoingMSG;
import net.sf.meltalor.msn.api.MsnService;
import net.sf.meltalor.msn.api.OutcomingMsnMsgHandle;
import net.sf.meltalor.util.chinese.ChineseCharacterTranslation;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.message.RobotDisplayMessage;
import net.sf.meltalor.util.message.RobotMessage;

import org.apache.log4j.Logger;

public class OutcomingMsnMsgHandleImpl implements OutcomingMsnMsgHandle {
	protected static  Logger logger = Logger.getLogger(IncomingMsnMsgHandle.class);
	
	private MsnService msnService;
	
	// read by the response threads while logins and logouts change it
	private Map<String, MsnMessenger> messengerMap = new ConcurrentHashMap<String, MsnMessenger>();
	
	/**
	 * Filled by "contact filter" commands and only ever added to in this class. Writes hold its
	 * lock, and IncomingMsnMsgHandle drops events from these addresses.
	 */
	public static List<String> filterEmail = new ArrayList<String>();
	
	
	private static final String HTTPURL = "http://";
	
	private static final String CONTACT_BIZCODE = "contact";
	
	private static final String CONTACT_ADD = CONTACT_BIZCODE + " add";
	
	private static final String CONTACT_ADD1 = "add";
	
	private static final String CONTACT_DEL = CONTACT_BIZCODE + " del";
	
	private static final String CONTACT_FILTER = CONTACT_BIZCODE + " filter";
	
	/**
	 * The text form is "control login <account> <password>"; msnLogin reads words 2 and 3.
	 */
	private static final String MSN_LOGIN = "control login";
	
	
	private static final String CONTROL_TYPING = "control typing";
	
	private boolean addContact = false;
	
	
	public OutcomingMsnMsgHandleImpl(MsnService msnService, Properties props) {
		this.msnService = msnService;		
		addContact = new Boolean(props.getProperty("add_contact"));
	}
	
	/**
	 * Keyed by the owner's address string, so a second messenger for the same account replaces the
	 * first; null is ignored.
	 */
	public void addMessager(MsnMessenger messenger) {
		if (messenger == null) {
			return;
		}
		
		synchronized (messengerMap) {
			messengerMap.put(messenger.getOwner().getEmail().toString(), messenger);
		}
	}
	
	/**
	 * Looks up by the owner's address and logs out the messenger stored there, which may be a
	 * different object from the argument. If nothing is stored, nothing is logged out.
	 */
	public void delMessager(MsnMessenger messenger) {
		if (messenger == null) {
			return;
		}
		
		synchronized (messengerMap) {
			MsnMessenger removeMessenger = messengerMap.remove(messenger.getOwner().getEmail().toString());
			if (removeMessenger == null) {
				return;
			}
			removeMessenger.logout();
			removeMessenger = null;
		}
	}
	
	/**
	 * containsValue compares by equals over all stored messengers.
	 */
	public boolean containMessager(MsnMessenger messenger) {
		synchronized (messengerMap) {
			return messengerMap.containsValue(messenger);
		}
	}
	
	
	/**
	 * InstanceMessages with any other inner type, and other RobotMessage types, are dropped
	 * without a log.
	 */
	public void handle(RobotMessage message) {
			
		if (message instanceof InstanceMessage) {
			int innerType = ((InstanceMessage)message).getInnerType();
			
			if (innerType == InstanceMessage.INNERTYPE_IM) {
				
				sendMessage((InstanceMessage)message);
				
			} else if (innerType == InstanceMessage.INNERTYPE_ACTIVITY) {
				
				sendActivity((InstanceMessage)message);
				
			}else if (innerType == InstanceMessage.INNERTYPE_MSNCONTROL) {
				
				msnControl((InstanceMessage)message);
			}
		} else if (message instanceof RobotDisplayMessage) {
			updateRobotDisplay((RobotDisplayMessage)message);
		}
	}
	
	

	private void updateRobotDisplay(RobotDisplayMessage message) {
		// The robot address field is used as a regular expression that must match the whole key. A
		// literal address therefore also matches keys where its dots stand for other characters,
		// and a pattern such as robot.* updates every account whose address starts with robot.
		Pattern p = Pattern.compile(message.getRobotEmail());
		
		for (Iterator it = messengerMap.keySet().iterator(); it.hasNext();) {
			String robotEmail = (String)it.next();
			if (p.matcher(robotEmail).matches()) {
				// A messenger that logs out can lose its key between the keySet iteration and this
				// get, hence the null check.
				MsnMessenger messenger = messengerMap.get(robotEmail);
				if (messenger == null) {
					continue;
				}
				// Status is set to ONLINE on every match; a null display name or personal message
				// leaves the current one unchanged.
				messenger.getOwner().setStatus(MsnUserStatus.ONLINE);
				
				if (message.getDisplayName() != null) {
					messenger.getOwner().setDisplayName(message.getDisplayName());
				}
				
				if (message.getPersonalMessage() != null) {
					messenger.getOwner().setPersonalMessage(message.getPersonalMessage());
				}
			}
			
		}
		
		
	}

	private void sendMessage(InstanceMessage message) {
		// The robot must be in messengerMap, and the contact address is parsed by Email.parseStr.
		MsnMessenger messenger = messengerMap.get(message.getRobot());
		
		MsnSwitchboard switchboard = getMsnSwitchboard(messenger, Email.parseStr(message.getContact()));
		
		// Big5-marked requests come from IncomingMsnMsgHandle when Fan2Jian changed the user's
		// text. Jian2Fan is applied to the reply, and the converted text is written back into the
		// request.
		if (message.getCharset() == InstanceMessage.CHARSET_BIG5) {
			message.setText(ChineseCharacterTranslation.Jian2Fan(message.getText()));
		}
		
		if (switchboard != null) {					
			MsnInstantMessage msn = new MsnInstantMessage();
			msn.setContent(message.getText());
			msn.setFontRGBColor(message.getColor());
			
			
			if (message.getName() != null) {
				msn.setDisplayName(message.getName());
			}
			
			// The instant message is split into outgoing commands for the messenger's actual
			// protocol, and each is sent on the switchboard in order.
			OutgoingMSG[] outMsg = msn.toOutgoingMsg(messenger.getActualMsnProtocol());
			
			for (OutgoingMSG out : outMsg) {
				switchboard.send(out);
			}
		} else {
			// Without a one-to-one switchboard, the plain text goes through sendText without color
			// or display name.
			messenger.sendText(Email.parseStr(message.getContact()), message.getText());
		}
	}
	
	private void sendActivity(InstanceMessage message) {
		if (!message.getText().startsWith(HTTPURL)) {
			return;
		}
		MsnMessenger messenger = messengerMap.get(message.getRobot());
		
		String[] splits = message.getText().split(";|,");
		int channelDataType = 0;
		try {
			channelDataType = Integer.parseInt(splits[2]);
		}catch(Throwable e) {
			
		}
		
		messenger.getActiveWindowManager().invite(Email.parseStr(message.getContact()), splits[0], splits[1], channelDataType);
	}
	
	private void msnControl(InstanceMessage message) {
		// None of the five prefixes is a prefix of another, so the order of the checks does not
		// matter; other texts are ignored.
		String content = message.getText();
		
		if (content.startsWith(CONTACT_ADD)) {
			addContact(message);
		}
		else if (content.startsWith(CONTACT_DEL)) {
			delContact(message);
		}
		else if (content.startsWith(CONTACT_FILTER)) {
			filterContact(message);
		}
		else if (content.startsWith(CONTROL_TYPING)) {
			sendTypingMessage(message);
		}
		else if (content.startsWith(MSN_LOGIN)) {
			msnLogin(message);			
		}
		
	}
	
	private void addContact(InstanceMessage message) {
		
		// Expects "contact add <address>". The address is word 2 after a split on single spaces,
		// so extra spaces shift the words.
		String[] args = message.getText().split(" ");
		if (args.length < 3) {
			return;
		}
		
		MsnMessenger messenger = messengerMap.get(message.getRobot());
		messenger.addFriend(Email.parseStr(args[2]), message.getRobot(), null);
	}
	

	private void delContact(InstanceMessage message) {
		try {
			String[] args = message.getText().split(" ");
			if (args.length < 2) {
				return;
			}
			
			// "contact del" removes one forward-list contact, "contact del 5" removes five, and
			// "contact del <address>" removes that address (see RemoveContactThread).
			String count = "1"; // default remove 1 contact for one time
			if (args.length > 2) {
				count = args[2];
			}
			
			MsnMessenger messenger = messengerMap.get(message.getRobot());
			
			removeUnusefulContact(messenger, count);
		}catch(Exception ex) {
			logger.error(ex, ex);
		}
	}
	
	private void filterContact(InstanceMessage message) {
		try {
			String[] args = message.getText().split(" ");
			if (args.length < 3) {
				return;
			}
			
			// The lock makes the check and the add one step, so two response workers cannot add
			// the same address twice.
			synchronized(filterEmail) {
				if (filterEmail.contains(args[2])) {
					return;
				}
				filterEmail.add(args[2]);
			}
			
		}catch(Exception ex) {
			logger.error(ex, ex);
		}		
	}	
	
	private void sendTypingMessage(InstanceMessage message) {
		
		MsnMessenger messenger = messengerMap.get(message.getRobot());
		MsnSwitchboard switchboard = getMsnSwitchboard(messenger, Email.parseStr(message.getContact()));
		// a typing notice shows only in an open conversation
		if (switchboard == null) {
			return;
		}
		
		MsnControlMessage typingMessage = new MsnControlMessage();
		// The typing notice names the robot by its own display name.
		typingMessage.setTypingUser(switchboard.getMessenger().getOwner().getDisplayName());
		switchboard.sendMessage(typingMessage);
	}
	
	private void msnLogin(InstanceMessage message) {
		String[] args = message.getText().split(" ");
		if (args.length < 4) {
			return;
		}
		
		// Logs in a further account through MsnService, with args[2] as the account and args[3] as
		// the password.
		msnService.login(args[2], args[3]);
		
	}
	
	
	private void removeUnusefulContact(MsnMessenger messenger, String count) {
		
		// A new thread per command keeps the pauses between removals off the response worker.
		new RemoveContactThread(messenger, count).start();
		
	}
	
	public class RemoveContactThread extends Thread {
		
		private MsnMessenger messenger;
		private String count;
		
		public RemoveContactThread(MsnMessenger messenger, String count) {
			this.messenger = messenger;
			this.count = count;
		}
		
		public void run() {
			try {
				// A non-numeric count throws NumberFormatException, which sends the text to the
				// address overload. Any other exception from the numeric removal is caught here
				// too and leads to the same call.
				removeContact(Integer.parseInt(count));
				
			}catch(Exception ex) {
				// not a number: treat it as the address of a single contact
				removeContact(count);
			}
		}
		
		/**
		 * Walks the contact list and removes contacts on FL. The counter is checked after each
		 * removal, so a count of 0 or less still removes one contact. With count 3 it removes
		 * three contacts and pauses 3 s twice.
		 */
		private void removeContact(int count) {			
			for (MsnContact contact : messenger.getContactList().getContacts()) {
				if (contact.isInList(MsnList.FL)) {
					
					logger.info("remove contact: " + contact.getEmail());
					
					messenger.removeFriend(contact.getEmail(), false);
					
					if (--count <= 0) {
						return;
					}
					
					try {
						Thread.sleep(3000); // sleep to avoid remove too much contact all in once 
					} catch (InterruptedException e) {
						// An interrupt is printed, and the loop carries on with the next contact.
						e.printStackTrace();
					}
				}
			}
		}
		
		private void removeContact(String contact) {
			logger.info("remove contact: " + contact);
			
			messenger.removeFriend(Email.parseStr(contact), false);
			
		}
	}
	
	

	
	/**
	 * Returns the first active switchboard whose only contact is the given one, so a switchboard
	 * with several contacts is never used; returns null when there is none.
	 */
	private MsnSwitchboard getMsnSwitchboard(MsnMessenger messenger, Email contact) {
		MsnSwitchboard[] switchboards = messenger.getActiveSwitchboards();
		for (MsnSwitchboard switchboard : switchboards) {
			if (switchboard.containContact(contact) && switchboard.getAllContacts().length == 1) {
				return switchboard;
				
			}
		}
		
		return null;
	}

}
