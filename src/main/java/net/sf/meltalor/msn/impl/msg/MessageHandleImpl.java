/*
 * Builds the outgoing handler and the ServicesSession from one MsnService, Executor and
 * Properties. The handler applies dispatcher responses to MSN, and the session talks to the
 * dispatcher; both are exposed to MessageServiceImpl. The session is only created here, and
 * MessageServiceImpl.startImpl runs it.
 */
package net.sf.meltalor.msn.impl.msg;

import java.util.Properties;
import java.util.concurrent.Executor;

import net.sf.meltalor.msn.api.MessageHandle;
import net.sf.meltalor.msn.api.MsnService;
import net.sf.meltalor.msn.api.OutcomingMsnMsgHandle;

public class MessageHandleImpl implements MessageHandle {
	
	private OutcomingMsnMsgHandle outcomingMsnMsgHandle = null;
	
	private ServicesSession servicesSession = null;
	
	
	
	public MessageHandleImpl(MsnService msnService, Executor executor, Properties props) {
		outcomingMsnMsgHandle = new OutcomingMsnMsgHandleImpl(msnService, props);
		servicesSession = new ServicesSession(executor, props);
		
	}


	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.MessageHandle#getOutcomingMsnMsgHandle()
	 */
	public OutcomingMsnMsgHandle getOutcomingMsnMsgHandle() {
		return outcomingMsnMsgHandle;
	}


	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.MessageHandle#getServicesSession()
	 */
	public ServicesSession getServicesSession() {
		return servicesSession;
	}

}
