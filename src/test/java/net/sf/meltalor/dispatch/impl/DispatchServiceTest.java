/*
 * Starts a real dispatch service on a free local port before each test and talks to it over
 * sockets through Client, which registers keys and parses replies line by line. The tests check
 * that requests are routed by bizCode and answers go back to the robot's key. They also check that
 * a key stays with its first receiver until that socket closes, and that raw lines reach command
 * with a copy to log. Further tests cover answers turned back into command requests, display
 * messages matched against robot emails, survival of garbage input, and a RobotServiceSession
 * losing its dispatcher.
 */
package net.sf.meltalor.dispatch.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import net.sf.meltalor.dispatch.api.DispatchService;
import net.sf.meltalor.dispatch.api.DispatchServiceFactory;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.message.RegisterMessage;
import net.sf.meltalor.util.message.RobotDisplayMessage;
import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.impl.Queue;
import net.sf.meltalor.util.service.impl.RobotServiceSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DispatchServiceTest {

	private static final String ROBOT = "robot@x.com";

	private DispatchService service;

	private int port;

	@BeforeEach
	public void start() throws Throwable {
		// Port 0 asks the OS for a free port; closing it frees that number for the dispatcher to
		// bind.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		Map<String, Object> configure = new HashMap<String, Object>();
		// The port goes into the configuration map as a string under dispatcher_port.
		configure.put("dispatcher_port", String.valueOf(port));
		service = DispatchServiceFactory.createFactory(configure).createDispatchService();
		service.start();
	}

	@AfterEach
	public void stop() {
		// Stopping after each test frees the port before the next test picks one.
		service.stop();
	}

	@Test
	public void requestGoesToItsBizCodeAndAnswerToItsRobot() throws Exception {
		Client robot = new Client(ROBOT);
		// One client can register several keys; read holds both joke and iq, and this request
		// reaches it because its bizCode is iq.
		Client read = new Client("joke", "iq");

		robot.send(request("list", "iq"));
		InstanceMessage got = (InstanceMessage) read.receive();
		assertEquals("iq", got.getBizCode());
		assertEquals("list", got.getText());

		// An answer is a message with request set to false; it travels back to the client
		// registered under the robot email, ROBOT.
		InstanceMessage answer = request("一个问题", "iq");
		answer.setRequest(false);
		read.send(answer);
		assertEquals("一个问题", ((InstanceMessage) robot.receive()).getText());
	}

	@Test
	public void keyStaysWithItsReceiverUntilItCloses() throws Exception {
		Client robot = new Client(ROBOT);
		Client read = new Client("joke");
		Client second = new Client("joke");
		robot.send(request("list", "joke"));
		assertEquals("list", ((InstanceMessage) read.receive()).getText());
		// second registered joke after read, so nothing reaches it within the one-second receive
		// timeout.
		assertNull(second.receive());

		read.socket.close();
		// The pause gives the dispatcher time to notice the closed socket and drop read's
		// registration before restarted registers the same key.
		Thread.sleep(200);
		Client restarted = new Client("joke");
		robot.send(request("list", "joke"));
		assertEquals("list", ((InstanceMessage) restarted.receive()).getText());
	}

	@Test
	public void rawLineGoesToCommandWithCopyToLog() throws Exception {
		Client robot = new Client(ROBOT);
		Client management = new Client("command", "log");

		// A null bizCode makes a raw line: the two receives show a copy reaches log first and then
		// the line itself reaches command.
		robot.send(request("你好", null));
		InstanceMessage first = (InstanceMessage) management.receive();
		InstanceMessage second = (InstanceMessage) management.receive();
		assertEquals("log", first.getBizCode());
		assertEquals("command", second.getBizCode());
		assertEquals("你好", second.getText());
		// The log copy keeps the sending robot's email.
		assertEquals(ROBOT, first.getRobot());
	}

	@Test
	public void rawLineWithoutLogGoesToCommandOnly() throws Exception {
		Client robot = new Client(ROBOT);
		Client management = new Client("command");

		robot.send(request("help", null));
		assertEquals("command", ((InstanceMessage) management.receive()).getBizCode());
		// With no log receiver, no second message arrives.
		assertNull(management.receive());
	}

	@Test
	public void answerToHandleAgainGoesToCommand() throws Exception {
		Client robot = new Client(ROBOT);
		Client management = new Client("command");
		Client tool = new Client("chat_chinese");

		// An answer carrying callback 4 is turned back into a request for command that keeps the
		// callback value, and the robot gets nothing.
		InstanceMessage answer = request("joke list", "chat_chinese");
		answer.setRequest(false);
		answer.setCallback(4);
		tool.send(answer);
		InstanceMessage got = (InstanceMessage) management.receive();
		assertEquals("joke list", got.getText());
		assertEquals(4, got.getCallback());
		assertTrue(got.isRequest());
		assertNull(robot.receive());
	}

	@Test
	public void displayMessageGoesToMatchingRobots() throws Exception {
		Client robot1 = new Client("robot1@x.com");
		Client robot2 = new Client("other@y.com");
		Client control = new Client("control");

		RobotDisplayMessage display = new RobotDisplayMessage();
		display.setRobotEmail(".*@x\\.com");
		display.setDisplayName("贝贝");
		control.send(display);
		assertEquals("贝贝", ((RobotDisplayMessage) robot1.receive()).getDisplayName());
		assertNull(robot2.receive());
	}

	@Test
	public void garbageAndUnknownReceiversDoNotStopTheOthers() throws Exception {
		Socket garbage = new Socket("127.0.0.1", port);
		PrintWriter out = new PrintWriter(garbage.getOutputStream());
		// A junk line, then a header with a non-numeric LENGTH; the socket closes straight away
		// and must not disturb the other connections.
		out.write("ddddddddddddddddddddd\r\nROBOT_MESSAGE V1.0\r\nLENGTH=xx\r\nddd\r\n");
		out.flush();
		garbage.close();

		Client robot = new Client(ROBOT);
		Client read = new Client("joke");
		// A bizCode with no receiver is dropped without closing the sender, so the following
		// request still arrives.
		robot.send(request("list", "nobody"));
		robot.send(request("list", "joke"));
		assertEquals("list", ((InstanceMessage) read.receive()).getText());
		assertFalse(robot.socket.isClosed());
	}

	@Test
	public void serviceSessionLosingItsDispatcher() throws Exception {
		// Daemon threads let the session's loops end with the JVM if they are still running after
		// the test.
		Executor threads = task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			thread.start();
		};
		ServerSocket dispatcher = new ServerSocket(0);
		Properties properties = new Properties();
		properties.setProperty("dispatcher_ip", "127.0.0.1");
		properties.setProperty("dispatcher_port", String.valueOf(dispatcher.getLocalPort()));
		properties.setProperty("register_key", "session");
		// run connects to the listening socket and hands its loops to threads; the test then
		// accepts that connection in the dispatcher's place.
		new RobotServiceSession(threads, properties).run();
		Socket peer = dispatcher.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		// Skips the session's opening lines until its register key line arrives.
		while (!in.readLine().startsWith("REGISTER_KEY=")) {
		}
		// the dispatcher goes away; the session's reader closes its socket
		peer.shutdownOutput();
		// Drains until the session closes its side, which shows its reader saw the end of the
		// stream.
		while (in.readLine() != null) {
		}
		peer.close();
		dispatcher.close();
		// the sender stops at the dead connection instead of taking every answer
		Queue.pushResponse(new InstanceMessage(ROBOT, "lost@x.com", "一"));
		Queue.pushResponse(new InstanceMessage(ROBOT, "lost@x.com", "二"));
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			RobotMessage msg;
			do {
				msg = Queue.popResponse();
			} while (!(msg instanceof InstanceMessage && "lost@x.com".equals(((InstanceMessage) msg).getContact())));
		});
		// no dispatcher at all: the start fails
		assertThrows(IllegalStateException.class, () -> new RobotServiceSession(threads, properties).run());
	}

	/**
	 * Builds a request from ROBOT to a fixed contact; a null bizCode gives a raw line.
	 */
	private static InstanceMessage request(String text, String bizCode) {
		InstanceMessage msg = new InstanceMessage(ROBOT, "a@b.com", text);
		msg.setBizCode(bizCode);
		return msg;
	}

	/**
	 * 一个连接到分发服务的客户端,如服务和机器人一样收发消息
	 */
	private class Client {

		private Socket socket;

		private BufferedReader in;

		private PrintWriter out;

		Client(String... keys) throws Exception {
			socket = new Socket("127.0.0.1", port);
			// The one-second read timeout lets receive return null instead of blocking when
			// nothing is routed to this client.
			socket.setSoTimeout(1000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream());
			for (String key : keys) {
				send(new RegisterMessage(key));
			}
			// The sleep gives the dispatcher time to process the registrations before the test
			// sends anything meant for this client.
			Thread.sleep(200);
		}

		void send(RobotMessage msg) {
			out.write(msg.toSendString());
			out.flush();
		}

		// the next message, or null when none comes within a second
		RobotMessage receive() throws Exception {
			// Lines accumulate until parseMessage recognises a whole message; a timeout in the
			// middle of a message drops the partial text.
			StringBuffer content = new StringBuffer();
			try {
				while (true) {
					content.append(in.readLine()).append("\r\n");
					RobotMessage msg = RobotMessage.parseMessage(content);
					if (msg != null) {
						return msg;
					}
				}
			} catch (SocketTimeoutException ex) {
				return null;
			}
		}
	}
}
