/*
 * Routes a user's text command to a per-contact telnet session on a MUD server, where the second
 * word selects start, quit or a game command that is passed through. Sessions live in one static
 * map keyed by contact, and the map is shared with a background sender thread that is started once
 * when the class loads. Start and game-command replies reach the user later, when that thread
 * flushes each session's buffered server output through the callback stored in the session.
 * Subclasses supply the game name, which picks the host and port property keys.
 */
package net.sf.meltalor.service.game.impl.process;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

public abstract class MudHandle extends AbstractRequestHandle {
	protected static Logger logger = Logger.getLogger(MudHandle.class);
	private static final String START = "start";
	private static final String QUIT = "quit";
	
	private static final String GAME_SESSION_EXIST = "您已经起动了MUD游戏";
	private static final String GAME_START_ERROR = "连接服务器出错";
	private static final String GAME_QUIT_ERROR = "非正常退出MUD游戏";
	private static final String GAME_QUIT = "您已经正常退出MUD游戏";
	
	private static final String ERROR_ARGUMENT = "您输入的参数可能不正确";
	private static final String MUD_NAME = "MUDNAME";

	/**
	 * Templates that the constructor rewrites by replacing the placeholder with the game name; for
	 * example, mudName "xkx" turns this into the property key "xkx_mud_ip".
	 */
	private String MUD_IP = MUD_NAME + "_mud_ip";
	private String MUD_PORT = MUD_NAME + "_mud_port";
	private String GAME_NO_START = "您处理MUD游戏状态,但还没有开始游戏,请使用先使用start指令,如想退出使用quit指令.详见help " + MUD_NAME;
	
	/**
	 * Static, so it is shared by every subclass. A contact that already has a session in one game
	 * is told the game has started when it sends start to another game.
	 */
	private static Map<String, TelnetSession> sessions = new ConcurrentHashMap<String, TelnetSession>();
	
	private Properties properties;
	
	static{
		new Thread(new SendResponse(sessions)).start();
	}
	
	public MudHandle(String mudName, Properties properties) {
		this.properties = properties;
		MUD_IP = MUD_IP.replaceAll(MUD_NAME, mudName);
		MUD_PORT = MUD_PORT.replaceAll(MUD_NAME, mudName);
		GAME_NO_START = GAME_NO_START.replaceAll(MUD_NAME, mudName);
	}
	
	/**
	 * Splits on a single space or comma. "xkx start" becomes ["xkx","start"] and opens a session,
	 * while a lone word such as "xkx" only gets help. After a successful start or game command the
	 * message is null, so callback.success receives null here and the game output arrives later
	 * through the sender thread.
	 */
	public synchronized void handle(InstanceMessage msg, ResponseCallback callback) {
		String[] commands = msg.getText().split(" |,");
		if(commands.length < 1){
			throw new IllegalArgumentException(ERROR_ARGUMENT);
		}else if(commands.length == 1){
			helpHandle.sendHelp(msg, callback);
			return;
		}
		InstanceMessage message = null;
		if(START.equals(commands[1])){
			message = start(msg, callback);
		}else if(QUIT.equals(commands[1])){
			message = quit(msg, callback);
		}else{	//默认为使用人物指令
			message = input(msg, callback);
		}
		callback.success(message);
	}
	
	/**
	 * 起动一局
	 * @param msg
	 * @param callback
	 * @return
	 */
	private InstanceMessage start(InstanceMessage msg, ResponseCallback callback) {
		InstanceMessage message = null;
		try{
			TelnetSession session = sessions.get(msg.getContact());
			if(session != null){
				message = error(msg, GAME_SESSION_EXIST);
			}else{
				// The callback and message are stored before connecting. The sender thread clones
				// that message and replies through that callback until a later send replaces them.
				session = new TelnetSession();
				session.setCallback(callback);
				session.setMessage(msg);
				// The session is put into the map only after the connection succeeds. A missing or
				// non-numeric port raises NumberFormatException, which the IOException catch below
				// does not handle.
				session.connect(properties.getProperty(MUD_IP), Integer.parseInt(properties.getProperty(MUD_PORT)));
				sessions.put(msg.getContact(), session);
			}
		}catch(IOException e){
			logger.error(e, e);
			sessions.remove(msg.getContact());
			message = error(msg, GAME_START_ERROR);
		}
		return message;
	}
	
	/**
	 * 退出
	 * @param msg
	 * @param callback
	 * @return
	 */
	private InstanceMessage quit(InstanceMessage msg, ResponseCallback callback) {
		InstanceMessage message = null;
		try{
			// The session is removed before sending, so it leaves the map even if the write fails.
			// The sender thread stops delivering its output from then on.
			TelnetSession session = sessions.remove(msg.getContact());
			if(session == null){
				message = error(msg, GAME_NO_START);
			}else{
				// The text after the first word goes to the server, so "xkx quit" sends "quit".
				session.send(msg, callback); //调用正常退出指令
				message = error(msg, GAME_QUIT);
			}
		}catch(IOException e){
			logger.error(e, e);
			message = error(msg, GAME_QUIT_ERROR);
		}
		return message;
	}
	
	private InstanceMessage input(InstanceMessage msg, ResponseCallback callback) {
		InstanceMessage message = null;
		try{
			TelnetSession session = sessions.get(msg.getContact());
			if(session == null){
				message = error(msg, GAME_NO_START);
			}else{
				session.send(msg, callback);
			}
		}catch(IOException e){
			logger.error(e, e);
			// A failed write drops the session, so the contact must start again.
			sessions.remove(msg.getContact());
			message = error(msg, GAME_START_ERROR);
		}
		return message;
	}
	
	/**
	 * Mutates and returns the incoming message itself, marked red (0xff0000) and single, and is
	 * also used for the normal quit notice.
	 */
	private InstanceMessage error(InstanceMessage msg, String errorMessage){
		msg.setColor(0xff0000);
		msg.setText(errorMessage);
		msg.setSingle(true);
		return msg;
	}
}
