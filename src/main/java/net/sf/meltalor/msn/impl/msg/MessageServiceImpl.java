/*
 * Starts the message pipeline by putting two ResponseTask workers and the ServicesSession on the
 * executor. Each worker loops forever, popping dispatcher responses from Queue and passing them to
 * the outgoing handler, so handle can run on two threads at once. setMessageHandle must be called
 * before start, because startImpl and the workers read messageHandle.
 */
package net.sf.meltalor.msn.impl.msg;

import java.io.IOException;
import java.util.concurrent.Executor;

import net.sf.meltalor.msn.api.MessageHandle;
import net.sf.meltalor.msn.api.MessageService;
import net.sf.meltalor.msn.api.OutcomingMsnMsgHandle;
import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.impl.AbstractStartable;
import net.sf.meltalor.util.service.impl.Queue;

public class MessageServiceImpl extends AbstractStartable implements MessageService {
	private MessageHandle messageHandle;
	
	private Executor executor;
	
	public MessageServiceImpl(Executor executor) {
		
		this.executor = executor;
	}



	/*
	 * (non-Javadoc)
	 * @see net.sf.meltalor.msn.api.MessageService#setMessageHandle(net.sf.meltalor.msn.api.MessageHandle)
	 */
	public void setMessageHandle(MessageHandle messageHandle) {
		this.messageHandle = messageHandle;
	}

	@Override
	protected void startImpl() throws IOException, InterruptedException {
		
		executor.execute(new ResponseTask());
		executor.execute(new ResponseTask());
		
		executor.execute(messageHandle.getServicesSession());
	}

	@Override
	protected void stopImpl() {

	}
	
	private class ResponseTask implements Runnable {

		/**
		 * The handler is fetched once per worker, so a later setMessageHandle does not reach
		 * running workers.
		 */
		public void run() {
			OutcomingMsnMsgHandle outcomingMsnMsgHandle = messageHandle.getOutcomingMsnMsgHandle();
			
			while (true) {
				try {
					RobotMessage response  = Queue.popResponse();
					
					outcomingMsnMsgHandle.handle(response);
				}catch(Throwable r) {
					logger.error(r.getMessage(), r);
				}
				
			}
		}
	}

}
