/*
 * Every three seconds, walks all sessions, forwards any buffered server output through each
 * session's callback, and drops sessions whose telnet connection has closed. Any Throwable is
 * logged and the loop keeps going, so the thread never ends.
 */
package net.sf.meltalor.service.game.impl.process;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 为完成和取出被游戏状态填充的响应消息对象，
 * 本线程处理定时发送这些信息
 */
public class SendResponse implements Runnable{
	protected final static Logger logger = Logger.getLogger(SendResponse.class);
	
	private final static long SLEEP_MILLIS = 3000L;
	
	private Map<String, TelnetSession> sessions;
	
	public SendResponse(Map<String, TelnetSession> sessions){
		this.sessions = sessions;
	}
	
	public void run() {
		for(;;){
			try{
				Iterator<TelnetSession> i = sessions.values().iterator();
				while(i.hasNext()){
					TelnetSession session = i.next();
					// The output is flushed before the connection check, so text that arrived just
					// before the close is still delivered.
					session.callback();
					if(!session.isConnected()){
						i.remove();
					}
				}
				Thread.sleep(SLEEP_MILLIS);
			}catch(Throwable t){
				logger.error(t, t);
			}
		}
	}
}
