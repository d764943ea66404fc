/*
 * Relays robot messages over TCP. startImpl opens the port named by dispatcher_port and starts an
 * accept thread, which runs one Session thread per connection. Each Session feeds the text it
 * reads to RobotMessage.parseMessage and hands every message it gets to dispatch. Register
 * messages claim a key in the shared sessions map, display messages fan out to keys matching a
 * regex, and instance messages go to a business code or back to a robot. A Session removes its
 * keys when its connection ends, and stopImpl closes the server socket and every registered
 * session.
 */
package net.sf.meltalor.dispatch.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.sf.meltalor.dispatch.api.DispatchService;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.message.RegisterMessage;
import net.sf.meltalor.util.message.RobotDisplayMessage;
import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.impl.AbstractStartable;

/**
 * 分发服务:业务服务按业务代码注册,机器人按email注册;
 * 请求按业务代码转发,应答按机器人转发
 *
 */
public class DispatchServiceImpl extends AbstractStartable implements DispatchService {

	//分发服务端口--dispatcher_port
	private static final String DISPATCHER_PORT = "dispatcher_port";

	//联系人直接输入的内容交给指令解析服务
	private static final String COMMAND = "command";

	//联系人直接输入的内容抄送给日志服务
	private static final String LOG = "log";

	//序列化后为空的业务代码
	private static final String NULL = "null";

	private Properties properties;

	private ServerSocket serverSocket;

	//注册表: 注册KEY(业务代码或机器人email) -> 连接
	private Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	public DispatchServiceImpl(Properties properties) {
		this.properties = properties;
	}

	@Override
	protected void startImpl() throws Throwable {
		// Integer.parseInt throws NumberFormatException when dispatcher_port is missing or not
		// numeric, so start fails before any socket exists.
		serverSocket = new ServerSocket(Integer.parseInt(properties.getProperty(DISPATCHER_PORT)));
		logger.info("dispatcher listening on port " + serverSocket.getLocalPort());
		// Accepting runs on its own thread so startImpl returns at once.
		new Thread(new Accept(), "dispatch-accept").start();
	}

	@Override
	protected void stopImpl() {
		try {
			// Closing the server socket makes the blocked accept throw; the loop then sees
			// isClosed and ends without logging an error.
			serverSocket.close();
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		}
		// The values are copied into a set because one session can hold several keys and close
		// removes entries while this loop runs.
		for (Session session : new HashSet<Session>(sessions.values())) {
			session.close();
		}
	}

	/**
	 * 转发一条消息
	 *
	 * @param from 发送消息的连接
	 * @param msg
	 */
	private void dispatch(Session from, RobotMessage msg) {
		if (msg instanceof RegisterMessage) {
			// putIfAbsent leaves a key with its first holder. A later claim from another
			// connection is only logged as refused, while a repeat from the holder itself is
			// logged as registered.
			String key = ((RegisterMessage) msg).getRegisterKey();
			//已注册的KEY留给原连接,直到它断开
			Session holder = sessions.putIfAbsent(key, from);
			logger.info((holder == null || holder == from ? "registered: " : "refused, registered by another connection: ") + key);
			return;
		}

		if (msg instanceof RobotDisplayMessage) {
			// The robot email is compiled as a regex and must match a whole registered key, so
			// ".*" reaches every connection, business services included. An invalid pattern throws
			// PatternSyntaxException out of dispatch, which ends and closes the sending session.
			Pattern p = Pattern.compile(((RobotDisplayMessage) msg).getRobotEmail());
			// A set is used so a connection registered under several matching keys receives the
			// message once.
			Set<Session> robots = new HashSet<Session>();
			for (Map.Entry<String, Session> entry : sessions.entrySet()) {
				if (p.matcher(entry.getKey()).matches()) {
					robots.add(entry.getValue());
				}
			}
			for (Session robot : robots) {
				robot.send(msg);
			}
			return;
		}

		if (!(msg instanceof InstanceMessage)) {
			return;
		}
		InstanceMessage im = (InstanceMessage) msg;

		//应答:发回该机器人;要再处理的应答(callback 3:转人工,4:作为指令再解析)交给指令解析
		if (!im.isRequest()) {
			// Responses without a callback go to the connection registered under the robot's
			// email. The others are turned back into requests for the command key, which is not
			// null, so they skip the copy to log below.
			if (im.getCallback() == InstanceMessage.CALLBACK_TYPE_NONE) {
				send(im.getRobot(), im);
				return;
			}
			im.setRequest(true);
			im.setBizCode(COMMAND);
		}

		//联系人直接输入的内容:抄送日志服务,再交给指令解析
		String bizCode = im.getBizCode();
		// Text typed directly by a contact has a null or "null" business code. A clone tagged log
		// goes to the log service only when one is registered, and the message itself then goes to
		// command.
		if (bizCode == null || NULL.equals(bizCode)) {
			if (sessions.containsKey(LOG)) {
				InstanceMessage copy = (InstanceMessage) im.clone();
				copy.setBizCode(LOG);
				send(LOG, copy);
			}
			im.setBizCode(COMMAND);
			bizCode = COMMAND;
		}
		send(bizCode, im);
	}

	private void send(String key, RobotMessage msg) {
		// A null or unregistered key drops the message with only an info log; the sender is not
		// told.
		Session session = key == null ? null : sessions.get(key);
		if (session == null) {
			logger.info("no receiver registered for [" + key + "], dropped: " + msg);
			return;
		}
		logger.info("to [" + key + "]: " + msg);
		session.send(msg);
	}

	/**
	 * 接收连接
	 */
	private class Accept implements Runnable {

		public void run() {
			// Accept failures are logged only while the server socket is open, and accepting then
			// continues; after close the loop exits quietly.
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					// The Session constructor opens the output stream, so its IOException is
					// handled by the same catch as an accept failure.
					new Thread(new Session(socket), "dispatch-" + socket.getRemoteSocketAddress()).start();
				} catch (IOException ex) {
					if (!serverSocket.isClosed()) {
						logger.error(ex.getMessage(), ex);
					}
				}
			}
		}
	}

	/**
	 * 一个连接:读出消息并转发,转发给它的消息写回
	 */
	private class Session implements Runnable {

		private Socket socket;

		private PrintWriter out;

		public Session(Socket socket) throws IOException {
			this.socket = socket;
			// No charset is given here or for the reader in run, so both use the platform default
			// encoding.
			this.out = new PrintWriter(socket.getOutputStream());
		}

		public void run() {
			try {
				StringBuffer content = new StringBuffer();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line;
				// The whole buffer is passed to parseMessage after each line; on a null result the
				// next line is appended and parsing is retried.
				while ((line = in.readLine()) != null) {
					content.append(line);
					content.append("\r\n");
					RobotMessage msg;
					try {
						msg = RobotMessage.parseMessage(content);
					} catch (RuntimeException ex) {
						//无法解析的内容丢弃
						logger.error("unreadable frame from " + socket.getRemoteSocketAddress(), ex);
						// The buffer is emptied after a parse failure, so later lines start a
						// fresh frame.
						content.delete(0, content.length());
						continue;
					}
					if (msg != null) {
						dispatch(this, msg);
					}
				}
			} catch (IOException ex) {
				logger.info(socket.getRemoteSocketAddress() + ": " + ex.getMessage());
			} finally {
				// close also runs when dispatch throws a RuntimeException, since only IOException
				// is caught above.
				close();
			}
		}

		/**
		 * Synchronized because several Session threads may send to one connection at once;
		 * PrintWriter does not throw on write errors, so a broken peer shows up only in its own
		 * read loop.
		 */
		public synchronized void send(RobotMessage msg) {
			out.write(msg.toSendString());
			out.flush();
		}

		public void close() {
			// Removes every key this session holds, comparing by identity. This method can run
			// twice, from run's finally and from stopImpl.
			for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
				if (it.next() == this) {
					it.remove();
				}
			}
			try {
				socket.close();
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}
}
