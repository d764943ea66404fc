/*
 * Chooses the request handler for a management message by its business code. One instance of each
 * handler is built with the factory and reused for every message it routes, so any state inside a
 * handler is shared across requests. The constructor attaches the advertisement and everyday
 * events to the log handler before any routing happens. For the alias code the message text is
 * rewritten before it is handed over, because AliasHandle expects the code as its first word.
 */
package net.sf.meltalor.service.management.impl;

import net.sf.meltalor.service.management.impl.process.AdvertisementEvent;
import net.sf.meltalor.service.management.impl.process.AliasHandle;
import net.sf.meltalor.service.management.impl.process.CommandHandle;
import net.sf.meltalor.service.management.impl.process.ContactHandle;
import net.sf.meltalor.service.management.impl.process.ControlHandle;
import net.sf.meltalor.service.management.impl.process.DatabaseHandle;
import net.sf.meltalor.service.management.impl.process.DealHandle;
import net.sf.meltalor.service.management.impl.process.EveryDayEvent;
import net.sf.meltalor.service.management.impl.process.FriendHandle;
import net.sf.meltalor.service.management.impl.process.NoteHandle;
import net.sf.meltalor.service.management.impl.process.RobotLogHandle;
import net.sf.meltalor.service.management.impl.process.WelcomeHandle;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.impl.AbstractReqHandleFactory;

public class ManagementReqHandleFactory extends AbstractReqHandleFactory{

	/**
	 * Created once per factory; getRequestHandle returns these same objects every time rather than
	 * new ones.
	 */
	private ContactHandle contactHandle = new ContactHandle();
	private NoteHandle noteHandle  = new NoteHandle();
	private DealHandle dealHandle  = new DealHandle();
	private DatabaseHandle dbHandle = new DatabaseHandle();
	private FriendHandle friendHandle = new FriendHandle();
	private RobotLogHandle logHandle = new RobotLogHandle();
	private AliasHandle aliasHandle = new AliasHandle();
	private CommandHandle commandHandle = new CommandHandle();
	private ControlHandle controlHandle = new ControlHandle();
	private WelcomeHandle welcomeHandle = new WelcomeHandle();
	
	public ManagementReqHandleFactory(){
		// The events are added in this order, advertisement first, then everyday.
		logHandle.addRobotLogEvent(new AdvertisementEvent());
		logHandle.addRobotLogEvent(new EveryDayEvent());
	}
	
	public RequestHandle getRequestHandle(InstanceMessage msg){
		RequestHandle handle = null;
		String bizCode = msg.getBizCode();
		// bizCode must not be null, since equalsIgnoreCase is called on it.
		if (bizCode.equalsIgnoreCase(ConstantField.COMMAND)) {
			handle = commandHandle;
		} else if (bizCode.equalsIgnoreCase(ConstantField.ROBOTLOG)) {
			handle = logHandle;
		} else if (bizCode.equalsIgnoreCase(ConstantField.FRIEND)) {
			handle = friendHandle;
		} else if (bizCode.equalsIgnoreCase(ConstantField.CONTACT)) {
			handle = contactHandle;
		} else if (bizCode.equalsIgnoreCase(ConstantField.HELP)) {
			handle = helpHandle;
		} else if (bizCode.equalsIgnoreCase(ConstantField.NOTE)) {
			handle = noteHandle;
		} else if (bizCode.equalsIgnoreCase(ConstantField.DEAL)) {
			handle = dealHandle;
		} else if (bizCode.equalsIgnoreCase(ConstantField.DATABASE)) {
			handle = dbHandle;
		} else if (bizCode.equalsIgnoreCase(ConstantField.ALIAS)) {
			// AliasHandle reads the subcommand from word 1, so the code is prepended: text "add gm
			// good morning" becomes "alias add gm good morning".
			msg.setText(bizCode + " " + msg.getText());
			handle = aliasHandle;
		} else if (bizCode.equalsIgnoreCase(ConstantField.CONTROL)) {
			handle = controlHandle;
		} else if (bizCode.equalsIgnoreCase(ConstantField.WELCOME)) {
			handle = welcomeHandle;
		}else {
			// Any code not listed above, including an empty one, falls through to
			// unknownRequestHandle.
			handle = unknownRequestHandle;
		}
		return handle;
	}
}
