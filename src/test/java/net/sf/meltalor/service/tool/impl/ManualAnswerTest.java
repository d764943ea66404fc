/*
 * Runs a real dispatcher on a free local port and connects four socket clients: a robot, a
 * management service registered as "command", the tool handles registered as chat_unicom, and a
 * desk registered as manual_answer. The robot sends a chat_unicom question that has no stored
 * answer. The robot should then get the wait reply, and the desk should get the bare question
 * carrying the original contact and robot. Each Client registers its keys when it is built. A
 * client given a factory runs a daemon thread that reads messages, hands them to a handle and
 * writes the results back through its ResponseCallback methods.
 */
package net.sf.meltalor.service.tool.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.dispatch.api.DispatchService;
import net.sf.meltalor.dispatch.api.DispatchServiceFactory;
import net.sf.meltalor.service.management.impl.ManagementReqHandleFactory;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.message.RegisterMessage;
import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.api.RequestHandleFactory;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.junit.jupiter.api.Test;

/**
 * A contact's unicom question that the chat can't answer goes through the dispatcher, the management service and the
 * tool service to whoever registered manual_answer (the service desk).
 */
public class ManualAnswerTest {

	@Test
	public void unicomQuestionWithoutAnswerReachesManualAnswer() throws Throwable {
		// Port 0 lets the system pick a free port, which is released at once so the dispatcher can
		// bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Map<String, Object> configure = new HashMap<String, Object>();
		configure.put("dispatcher_port", String.valueOf(port));
		DispatchService dispatcher = DispatchServiceFactory.createFactory(configure).createDispatchService();
		dispatcher.start();
		try {
			// The clients are built one after another, and each waits after registering, so every
			// key is registered before the robot sends.
			Client robot = new Client(port, null, "robot@test");
			new Client(port, new ManagementReqHandleFactory(), "command");
			new Client(port, Recorder.factory(), "chat_unicom");
			Client desk = new Client(port, null, "manual_answer");
			// The text starts with the bizCode word, as the dispatcher expects a robot to send it.
			robot.send(new InstanceMessage("robot@test", "desk@chat.test", "chat_unicom 联通有什么新业务"));
			assertEquals("我不知道怎么回答这个问题，我请教一下专家，稍后回复你。", robot.receive().getText());
			// The desk must get the bare question, with the bizCode word removed and the contact
			// and robot kept.
			InstanceMessage question = desk.receive();
			assertEquals("联通有什么新业务", question.getText());
			assertEquals("desk@chat.test", question.getContact());
			assertEquals("robot@test", question.getRobot());
		} finally {
			// Stopping in finally releases the port and threads even when an assertion fails.
			dispatcher.stop();
		}
	}

	/**
	 * A connection to the dispatcher: a robot or receiver that reads what comes, or a service that answers what
	 * comes with its handles, as RequestProcess sends their answers.
	 */
	private static class Client implements ResponseCallback {

		private final BufferedReader in;

		private final PrintWriter out;

		/**
		 * With a null factory the client only reads what comes to it. With a factory it also
		 * answers each message it receives.
		 */
		Client(int port, RequestHandleFactory factory, String... keys) throws Exception {
			Socket socket = new Socket("127.0.0.1", port);
			// The 10 s read timeout makes receive throw instead of blocking forever; in serve that
			// ends the loop.
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream());
			for (String key : keys) {
				send(new RegisterMessage(key));
			}
			if (factory != null) {
				Thread thread = new Thread(() -> serve(factory));
				thread.setDaemon(true);
				thread.start();
			}
			// This gives the dispatcher time to handle the register messages before the next
			// client connects or sends.
			Thread.sleep(200);
		}

		/**
		 * Synchronized, because the serve thread and the test thread can both write on the same
		 * stream.
		 */
		synchronized void send(RobotMessage msg) {
			out.write(msg.toSendString());
			out.flush();
		}

		InstanceMessage receive() throws Exception {
			StringBuffer content = new StringBuffer();
			while (true) {
				// readLine strips the line end, so CRLF is put back before the text is parsed.
				// Lines keep being added until parseMessage recognises a whole message.
				content.append(in.readLine()).append("\r\n");
				RobotMessage msg = RobotMessage.parseMessage(content);
				if (msg != null) {
					return (InstanceMessage) msg;
				}
			}
		}

		private void serve(RequestHandleFactory factory) {
			try {
				while (true) {
					InstanceMessage msg = receive();
					// A new handle is made for every message, and this client is its callback.
					factory.createRequestHandle(msg).handle(msg, this);
				}
			} catch (Throwable t) {
			}
		}

		public void success(RobotMessage message) {
			InstanceMessage answer = (InstanceMessage) message;
			// Answers with null or empty text are not sent. The others are marked as responses
			// before they go back to the dispatcher.
			if (answer.getText() != null && answer.getText().length() > 0) {
				answer.setRequest(false);
				send(answer);
			}
		}

		public void success(List<? extends RobotMessage> messages) {
			for (RobotMessage message : messages) {
				success(message);
			}
		}

		public void failure(Throwable t) {
		}

		/**
		 * A message handed back for another pass goes to the dispatcher unchanged.
		 */
		public void parse(RobotMessage message) {
			send(message);
		}
	}
}
