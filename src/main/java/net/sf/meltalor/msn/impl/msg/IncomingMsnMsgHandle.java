/*
 * Turns MSN events for the robot accounts into InstanceMessage requests and hands them to
 * Queue.pushRequest, and ServicesSession's sender writes them to the dispatcher. Chat text from a
 * contact is passed through Fan2Jian and queued when the contact has an IM window. It is also
 * forwarded to the active window manager when that contact has a data channel. Changes to the
 * contact list, a started conversation and datacast id 1 become control requests whose bizCode and
 * text tell the dispatcher what happened. Instant messages, welcomes and quit requests are dropped
 * for addresses on the filter list that OutcomingMsnMsgHandleImpl keeps.
 */
package net.sf.meltalor.msn.impl.msg;

import java.util.Properties;

import net.sf.jml.Email;
import net.sf.jml.MsnContact;
import net.sf.jml.MsnContactPending;
import net.sf.jml.MsnGroup;
import net.sf.jml.MsnList;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnDatacastMessage;
import net.sf.jml.message.MsnInstantMessage;
import net.sf.jml.message.MsnSystemMessage;
import net.sf.jml.message.MsnUnknownMessage;
import net.sf.jml.message.p2p.MsnP2PMessage;
import net.sf.meltalor.msn.api.RobotMessageListener;
import net.sf.meltalor.util.chinese.ChineseCharacterTranslation;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.impl.Queue;

import org.apache.log4j.Logger;

public class IncomingMsnMsgHandle implements RobotMessageListener {
	protected static  Logger logger = Logger.getLogger(IncomingMsnMsgHandle.class);
	
	/**
	 * CONTACT_BIZCODE marks contact list reports, and CONTACT_ADD and CONTACT_DEL are their texts.
	 * CONTACT_WELCOME is both the text and the bizCode of the welcome request.
	 */
	private static final String CONTACT_BIZCODE = "contact";
	private static final String CONTACT_WELCOME = "welcome";	
		
	/**
	 * Business code of the quit-chat request built by quit.
	 */
	private static final String CONTACT_COMMAND = "command";
	
	private static final String CONTACT_ADD = "add";
	private static final String CONTACT_DEL = "del"; 	
	
	
	/**
	 * Copied from the add_contact property; when true, contacts who add the robot stay on its
	 * forward list.
	 */
	private boolean addContact = false;
	
	
	/**
	 * new Boolean(String) is true only for "true" in any letter case, so a missing property (null)
	 * or any other value leaves addContact false.
	 */
	public IncomingMsnMsgHandle(Properties props) {	
		addContact = new Boolean(props.getProperty("add_contact"));
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#instantMessageReceived(net.sf.jml.MsnSwitchboard,
	 *      net.sf.jml.message.MsnInstantMessage, net.sf.jml.MsnContact)
	 */
	public void instantMessageReceived(MsnSwitchboard switchboard,
			MsnInstantMessage message, MsnContact friend) {
		
		// Checked before anything else, so a filtered contact causes neither a queued request nor
		// channel data.
		if (isForbiddenEmail(friend.getEmail())) {
			return;
		}		
		
		// The content is overwritten on the message itself, so the translation below and the
		// channel data both see "joke list" rather than ":)".
		if(":)".equals(message.getContent())){
			message.setContent("joke list");
		}
		
		// The Fan2Jian result is what gets queued; the message's own content stays as received,
		// for the comparison below and for the channel data.
		String content = ChineseCharacterTranslation.Fan2Jian(message.getContent());
		
		// The IM and channel checks are independent: a contact may get both the queued request and
		// the channel forward, or neither.
		if (switchboard.getMessenger().getActiveWindowManager().isIM(friend.getEmail())) {
			InstanceMessage im = new InstanceMessage(switchboard.getMessenger().getOwner().getEmail().toString(), friend.getEmail().toString(), content);
			
			// A difference means Fan2Jian changed the text. Marking the request CHARSET_BIG5 makes
			// sendMessage in OutcomingMsnMsgHandleImpl run Jian2Fan on the reply text before
			// sending it.
			if (!message.getContent().equals(content)) {
				im.setCharset(InstanceMessage.CHARSET_BIG5);// traditional chinese
			}
			Queue.pushRequest(im);
		}
		if (switchboard.getMessenger().getActiveWindowManager().isChannelData(friend.getEmail())) {
			// Sends the content as received (after the ":)" substitution), not the Fan2Jian
			// result.
			switchboard.getMessenger().getActiveWindowManager().sendData(friend.getEmail(), message.getContent());
		}

		
	}

	/**
	 * adds the contact back and reports it; unless add_contact is set, removes the contact from the forward list.
	 *  
	 * (non-Javadoc)
	 * 
	 * @see net.sf.jml.event.MsnContactListListener#contactAddedMe(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.MsnContact)
	 */
	public void contactAddedMe(MsnMessenger messenger, MsnContact friend) {
		// The Email overload adds the contact back and queues the "add" report. Only after that is
		// the contact dropped from FL, and only when addContact is false.
		contactAddedMe(messenger, friend.getEmail());
		
		if (addContact) {
			return;
		}
		messenger.removeFriend(MsnList.FL, friend.getEmail());
	}
	
	
    /**
     * Shared by both contactAddedMe overloads. It adds the address as a friend, passing the
     * robot's own address as the second argument, then queues a control request with bizCode
     * "contact" and text "add". Unlike the MsnContact overload, it never removes the friend again.
     */
    public void contactAddedMe(MsnMessenger messenger, Email friend) {
    	String robot = messenger.getOwner().getEmail().toString();
    	
    	messenger.addFriend(friend, robot, null);
		
		InstanceMessage msg = new InstanceMessage(robot, friend.toString(), CONTACT_ADD);
		msg.setInnerType(InstanceMessage.INNERTYPE_MSNCONTROL);
		msg.setBizCode(CONTACT_BIZCODE);
		
		Queue.pushRequest(msg);
    }

	/**
	 * reports the removal of the contact.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see net.sf.jml.event.MsnContactListListener#contactRemovedMe(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.MsnContact)
	 */
	public void contactRemovedMe(MsnMessenger messenger, MsnContact friend) {
		// Called by contactRemoveCompleted when the list is RL. It queues a request with bizCode
		// "contact" and text "del" from the robot to the contact, with no filter check.
		InstanceMessage msg = new InstanceMessage(messenger.getOwner().getEmail().toString(), friend.getEmail().toString(), CONTACT_DEL );
		msg.setInnerType(InstanceMessage.INNERTYPE_MSNCONTROL);
		msg.setBizCode(CONTACT_BIZCODE);
		
		Queue.pushRequest(msg);
	}
	
	
	/**
	 * Pending requests pass through the Email overload only, so they are added and reported but
	 * never removed from FL, whatever addContact says.
	 */
	public void contactAddedMe(MsnMessenger messenger, MsnContactPending[] contacts) {
	    // The window is 1000*60*60*24*2 = 172,800,000 ms, which fits in an int. A request that
	    // joined 30 hours ago (108,000,000 ms) is added; one from three days ago is skipped.
	    for (MsnContactPending c : contacts) {
	    	// only pending contacts of the last two days
	    	if (System.currentTimeMillis() - c.getJoinedDate().getTime() < 1000*60*60*24*2) {
	        contactAddedMe(messenger, c.getEmail());
	       }
	    }
	}	
	

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#datacastMessageReceived(net.sf.jml.MsnSwitchboard,
	 *      net.sf.jml.message.MsnDatacastMessage, net.sf.jml.MsnContact)
	 */
	public void datacastMessageReceived(MsnSwitchboard switchboard,
			MsnDatacastMessage message, MsnContact friend) {
		// Datacast Message ID
		if (message.getId() != 1) {
			// Any other datacast id is ignored.
			return;
		}
		
		// Id 1 becomes a plain InstanceMessage with text "continue" from robot to contact. No
		// inner type or bizCode is set here, and no filter check is made.
		Queue.pushRequest(new InstanceMessage(switchboard.getMessenger().getOwner().getEmail().toString(), friend.getEmail().toString(), "continue"));
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#contactListInitCompleted(net.sf.jml.MsnMessenger)
	 */
	public void contactListInitCompleted(MsnMessenger messenger) {
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#contactAddCompleted(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.MsnContact, net.sf.jml.MsnList)
	 */
	public void contactAddCompleted(MsnMessenger messenger, MsnContact friend, MsnList list) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#contactAddInGroupCompleted(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.MsnContact, net.sf.jml.MsnGroup)
	 */
	public void contactAddInGroupCompleted(MsnMessenger messenger, MsnContact friend,
			MsnGroup group) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#contactListSyncCompleted(net.sf.jml.MsnMessenger)
	 */
	public void contactListSyncCompleted(MsnMessenger messenger) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#contactPersonalMessageChanged(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.MsnContact)
	 */
	public void contactPersonalMessageChanged(MsnMessenger messenger, MsnContact contact) {
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#contactRemoveCompleted(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.MsnContact, net.sf.jml.MsnList)
	 */
	public void contactRemoveCompleted(MsnMessenger messenger, MsnContact contact, MsnList list) {
		// the robot's own removal (from FL) is no contact removing the robot
		if (list == MsnList.RL) {
			contactRemovedMe(messenger, contact);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#contactRemoveCompleted(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.MsnContact)
	 */
	public void contactRemoveCompleted(MsnMessenger messenger, MsnContact contact) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#contactRemoveFromGroupCompleted(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.MsnContact, net.sf.jml.MsnGroup)
	 */
	public void contactRemoveFromGroupCompleted(MsnMessenger messenger,
			MsnContact contact, MsnGroup group) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#contactStatusChanged(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.MsnContact)
	 */
	public void contactStatusChanged(MsnMessenger messenger, MsnContact contact) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#groupAddCompleted(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.MsnGroup)
	 */
	public void groupAddCompleted(MsnMessenger messenger, MsnGroup group) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#groupRemoveCompleted(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.MsnGroup)
	 */
	public void groupRemoveCompleted(MsnMessenger messenger, MsnGroup group) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#ownerDisplayNameChanged(net.sf.jml.MsnMessenger)
	 */
	public void ownerDisplayNameChanged(MsnMessenger messenger) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#ownerStatusChanged(net.sf.jml.MsnMessenger)
	 */
	public void ownerStatusChanged(MsnMessenger messenger) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#controlMessageReceived(net.sf.jml.MsnSwitchboard,
	 *      net.sf.jml.message.MsnControlMessage, net.sf.jml.MsnContact)
	 */
	public void controlMessageReceived(MsnSwitchboard switchboard,
			MsnControlMessage message, MsnContact friend) {
		
		
	}


	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#systemMessageReceived(net.sf.jml.MsnMessenger,
	 *      net.sf.jml.message.MsnSystemMessage)
	 */
	public void systemMessageReceived(MsnMessenger messenger,
			MsnSystemMessage systemMessage) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#unknownMessageReceived(net.sf.jml.MsnSwitchboard,
	 *      net.sf.jml.message.MsnUnknownMessage, net.sf.jml.MsnContact)
	 */
	public void unknownMessageReceived(MsnSwitchboard switchboard,
			MsnUnknownMessage message, MsnContact friend) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#contactJoinSwitchboard(net.sf.jml.MsnSwitchboard,
	 *      net.sf.jml.MsnContact)
	 */
	public void contactJoinSwitchboard(MsnSwitchboard switchboard,
			MsnContact contact) {
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#contactLeaveSwitchboard(net.sf.jml.MsnSwitchboard,
	 *      net.sf.jml.MsnContact)
	 */
	public void contactLeaveSwitchboard(MsnSwitchboard switchboard,
			MsnContact friend) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#switchboardClosed(net.sf.jml.MsnSwitchboard)
	 */
	public void switchboardClosed(MsnSwitchboard switchboard) {
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#switchboardStarted(net.sf.jml.MsnSwitchboard)
	 */
	public void switchboardStarted(MsnSwitchboard switchboard) {
		
		// A switchboard with no contacts yet gets no welcome.
		if (switchboard.getAllContacts().length == 0) {
			return;
		}
		// Only the first contact is welcomed, even when several are present.
		welcome(switchboard.getMessenger(), switchboard.getAllContacts()[0]);
	}
	
	/**
	 * Queues a control request whose text and bizCode are both "welcome", unless the contact is
	 * filtered.
	 */
	private void welcome(MsnMessenger messenger, MsnContact contact) {
		
		if (isForbiddenEmail(contact.getEmail())) {
			return;
		}
		
		InstanceMessage msg = new InstanceMessage(messenger.getOwner().getEmail().toString(), contact.getEmail().toString(), CONTACT_WELCOME);
		msg.setInnerType(InstanceMessage.INNERTYPE_MSNCONTROL);
		msg.setBizCode(CONTACT_WELCOME);
		
		Queue.pushRequest(msg);
	}

	
	/**
	 * Builds a control request with empty text, bizCode "command" and callback
	 * CALLBACK_TYPE_QUITCHAT; filtered contacts are skipped.
	 */
	private void quit(MsnMessenger messenger, MsnContact contact) {
		
		if (isForbiddenEmail(contact.getEmail())) {
			return;
		}
		
		InstanceMessage msg = new InstanceMessage(messenger.getOwner().getEmail().toString(), contact.getEmail().toString(), "");
		msg.setInnerType(InstanceMessage.INNERTYPE_MSNCONTROL);
		msg.setBizCode(CONTACT_COMMAND);
		msg.setCallback(InstanceMessage.CALLBACK_TYPE_QUITCHAT);
		
		Queue.pushRequest(msg);
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#offlineMessageReceived(java.lang.String,
	 *      java.lang.String, java.lang.String, net.sf.jml.MsnContact)
	 */
	public void offlineMessageReceived(String body, String contentType, String encoding, MsnContact contact) {
		
	}

	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.RobotMessageListener#p2pMessageReceived(net.sf.jml.MsnSwitchboard,
	 *      net.sf.jml.message.p2p.MsnP2PMessage, net.sf.jml.MsnContact)
	 */
	public void p2pMessageReceived(MsnSwitchboard switchboard, MsnP2PMessage message, MsnContact contact) {
		
	}
	
	/**
	 * Matches the address string exactly and case-sensitively against
	 * OutcomingMsnMsgHandleImpl.filterEmail, which "contact filter" control messages fill. Each
	 * hit is logged at info level.
	 */
	private boolean isForbiddenEmail(Email email) {
		if (OutcomingMsnMsgHandleImpl.filterEmail.contains(email.getEmailAddress())) {
			logger.info("forbidden contact " + email.getEmailAddress());
			return true;
		}
		return false;
	}
}
