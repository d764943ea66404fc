/*
 * Starts a dispatcher on a free port, and a Management client that registers the management keys
 * and answers through ManagementReqHandleFactory. It also builds an MsnServiceImpl by hand with
 * its account and message services. Reflection calls the private createMsnMessenger and sets the
 * messageHandle field, then LoginRunnable logs the robot in, and setup waits until the robot is
 * online and its messenger is held by the outgoing handle. Tests drive people on MsnNetwork, read
 * what they saw, and check the requests Management collects, the answers coming back, contact and
 * display changes, session shutdown and the licence check.
 */
package net.sf.meltalor.msn.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnList;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnNetwork;
import net.sf.jml.MsnNetwork.Person;
import net.sf.meltalor.dispatch.api.DispatchServiceFactory;
import net.sf.meltalor.msn.api.AccountService;
import net.sf.meltalor.msn.api.MessageHandle;
import net.sf.meltalor.msn.impl.msg.MessageHandleImpl;
import net.sf.meltalor.msn.impl.msg.MessageServiceImpl;
import net.sf.meltalor.msn.impl.msg.OutcomingMsnMsgHandleImpl;
import net.sf.meltalor.msn.impl.msg.ServicesSession;
import net.sf.meltalor.service.management.impl.ManagementReqHandleFactory;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.message.RegisterMessage;
import net.sf.meltalor.util.message.RobotDisplayMessage;
import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.Queue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The robot behind its licence check: its classes joined as MsnServiceImpl.startImpl joins them after the check,
 * on the jml stand-in's network, a dispatcher, and the management service's handlers answering over it.
 */
public class MsnRobotTest {

	/**
	 * Robot account email, read from the accounts property of robot.properties.
	 */
	private static String robot;

	private static MsnServiceImpl service;

	private static Management management;

	/**
	 * The handle built in start, reused by the typing test.
	 */
	private static MessageHandle handle;

	@BeforeAll
	public static void start() throws Throwable {
		ServerSocket free = new ServerSocket(0);
		String port = String.valueOf(free.getLocalPort());
		free.close();
		Map<String, Object> configure = new HashMap<String, Object>();
		configure.put("dispatcher_port", port);
		DispatchServiceFactory.createFactory(configure).createDispatchService().start();
		management = new Management(port);

		// as MsnServiceFactoryImpl makes them
		Properties props = new Properties();
		// robot.properties must be on the test classpath; its dispatcher_port is then replaced
		// with the free port.
		props.load(MsnRobotTest.class.getClassLoader().getResourceAsStream("robot.properties"));
		props.setProperty("dispatcher_port", port);
		robot = props.getProperty("accounts");
		// 5 core and 10 maximum threads with a bounded queue of 10; with the default policy,
		// further tasks are rejected.
		Executor executor = new ThreadPoolExecutor(5, 10, 10000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10));
		service = new MsnServiceImpl(executor, props);
		AccountService accounts = new AccountServiceImpl(props);
		MessageServiceImpl messages = new MessageServiceImpl(executor);
		service.setAccountService(accounts);
		service.setMessageService(messages);

		// startImpl from its second line on: the licence check stays in force
		Method create = MsnServiceImpl.class.getDeclaredMethod("createMsnMessenger", AccountService.class);
		create.setAccessible(true);
		create.invoke(service, accounts);
		handle = new MessageHandleImpl(service, executor, props);
		// One handle instance goes into the service's private field and into the message service,
		// so both sides of the robot use it.
		Field field = MsnServiceImpl.class.getDeclaredField("messageHandle");
		field.setAccessible(true);
		field.set(service, handle);
		messages.setMessageHandle(handle);
		messages.start();
		executor.execute(service.new LoginRunnable());
		// Waits for login and for the outgoing handle to hold the online messenger, so no test
		// sends before answers can leave.
		waitFor(() -> MsnNetwork.online(robot) != null && handle.getOutcomingMsnMsgHandle().containMessager(MsnNetwork.online(robot)));
	}

	/**
	 * Polls up to 200 times at 25 ms, about five seconds; met keeps the last result, so a
	 * condition that first holds on the final check still passes.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean met = false;
		for (int i = 0; i < 200 && !(met = condition.getAsBoolean()); i++) {
			Thread.sleep(25);
		}
		assertTrue(met);
	}

	// the first line that person saw containing part (lines before it are dropped)
	private static String seen(Person person, String part) throws InterruptedException {
		// Each poll waits up to five seconds; a null poll ends the loop and the AssertionError
		// follows.
		for (String line; (line = person.seen.poll(5, TimeUnit.SECONDS)) != null;) {
			if (line.contains(part)) {
				return line;
			}
		}
		throw new AssertionError("not seen: " + part);
	}

	/**
	 * Looks up the online robot's contact by email text, or returns null.
	 */
	private static MsnContact contact(String email) {
		for (MsnContact contact : MsnNetwork.online(robot).getContactList().getContacts()) {
			if (contact.getEmail().toString().equals(email)) {
				return contact;
			}
		}
		return null;
	}

	@Test
	public void lineGoesToTheManagementServiceAndItsAnswerBack() throws Throwable {
		Person person = MsnNetwork.person("line@msn");
		person.send(robot, "note 希望能够完善功能");
		// Waits until Management has a command request from this contact; innerType 0 is the value
		// used for plain text.
		InstanceMessage line = management.request("line@msn", "command");
		assertEquals(robot, line.getRobot());
		assertEquals("note 希望能够完善功能", line.getText());
		assertEquals(0, line.getInnerType());
		// The management handler's reply to the note reaches the person through the robot.
		seen(person, "谢谢您的留言,作者会尽快处理!");
	}

	@Test
	public void addingGivesContactAddAndWelcomeRemovingContactDel() throws Throwable {
		Person person = MsnNetwork.person("add@msn");
		person.addRobot(robot);
		// Adding the robot yields a contact request with text add and innerType 2.
		InstanceMessage add = management.request("add@msn", "contact");
		assertEquals("add", add.getText());
		assertEquals(2, add.getInnerType());
		// Opening a conversation yields a welcome request, and its answer contains 贝贝.
		person.open(robot);
		assertEquals("welcome", management.request("add@msn", "welcome").getText());
		seen(person, "贝贝");
		// the robot's own removal of the contact from its forward list (add_contact=false) is no del
		assertNull(management.find("add@msn", "contact"));
		person.removeRobot(robot);
		assertEquals("del", management.request("add@msn", "contact").getText());
	}

	@Test
	public void traditionalLineIsConvertedAndItsAnswerBack() throws Throwable {
		Person person = MsnNetwork.person("big5@msn");
		person.send(robot, "note 謝謝");
		InstanceMessage line = management.request("big5@msn", "command");
		// The traditional text is converted before dispatch and marked with charset 1, so the
		// reply is converted back to traditional characters.
		assertEquals("note 谢谢", line.getText());
		assertEquals(1, line.getCharset());
		seen(person, "謝謝您的留言,作者會盡快處理!");
		// a smiley stands for joke list, and is no traditional line
		person.send(robot, ":)");
		line = management.request("big5@msn", "command");
		assertEquals("joke list", line.getText());
		// The smiley line carries charset 0.
		assertEquals(0, line.getCharset());
	}

	@Test
	public void answersOfEveryKindReachTheMessenger() throws Throwable {
		String c = "out@msn";
		Person person = MsnNetwork.person(c);
		person.open(robot);
		management.request(c, "welcome");

		// An innerType 1 answer of url;title;... reaches the person as an activity, shown with its
		// title and url.
		management.answer(c, 1, "http://game.example/flash.html;小游戏;1");
		seen(person, "[activity] 小游戏 http://game.example/flash.html");
		person.send(robot, "左");
		seen(person, "[data] 左");
		// Takes a command request from this contact off the list so it can't satisfy a later
		// lookup.
		management.request(c, "command");
		// innerType 2 marks control text; control typing shows the robot typing to the person.
		management.answer(c, 2, "control typing");
		seen(person, "[typing] " + robot);

		management.answer(c, 2, "contact add friend@msn");
		// Contact changes apply asynchronously, so the test polls the robot's forward list FL.
		waitFor(() -> contact("friend@msn") != null && contact("friend@msn").isInList(MsnList.FL));
		management.answer(c, 2, "contact del friend@msn");
		waitFor(() -> !contact("friend@msn").isInList(MsnList.FL));

		management.answer(c, 2, "contact filter filtered@msn");
		// filterEmail is a static set, read here directly.
		waitFor(() -> OutcomingMsnMsgHandleImpl.filterEmail.contains("filtered@msn"));
		MsnNetwork.person("filtered@msn").send(robot, "help");
		person.send(robot, "help");
		management.request(c, "command");
		// Both people sent help; once c's command request has arrived, none from the filtered
		// address may be present.
		assertEquals(null, management.find("filtered@msn", "command"));

		management.answer(c, 2, "control login other@mail.example secret");
		// loginQueue is private; reflection reads it to find a messenger queued for the new
		// account.
		Field queue = MsnServiceImpl.class.getDeclaredField("loginQueue");
		queue.setAccessible(true);
		waitFor(() -> {
			try {
				return ((List<?>) queue.get(service)).stream().anyMatch(m -> ((MsnMessenger) m).getOwner().getEmail().toString().equals("other@mail.example"));
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException(ex);
			}
		});

		RobotDisplayMessage display = new RobotDisplayMessage();
		// The display message goes to the robots whose email matches this regex and sets their
		// owner's display name and personal message.
		display.setRobotEmail(".*@mail\\.example");
		display.setDisplayName("贝贝");
		display.setPersonalMessage("发送help查看帮助");
		management.send(display);
		waitFor(() -> "贝贝".equals(MsnNetwork.online(robot).getOwner().getDisplayName()));
		assertEquals("发送help查看帮助", MsnNetwork.online(robot).getOwner().getPersonalMessage());
	}

	@Test
	public void typingForAContactWithoutConversationIsNoError() {
		// There is no conversation with closed@msn; the test passes if handle throws nothing.
		InstanceMessage typing = new InstanceMessage(robot, "closed@msn", "control typing");
		typing.setInnerType(2);
		handle.getOutcomingMsnMsgHandle().handle(typing);
	}

	@Test
	public void sessionEndsWhenTheDispatcherClosesTheConnection() throws Exception {
		ServerSocket dispatcher = new ServerSocket(0);
		Properties props = new Properties();
		props.setProperty("dispatcher_ip", "127.0.0.1");
		props.setProperty("dispatcher_port", String.valueOf(dispatcher.getLocalPort()));
		List<Thread> loops = new ArrayList<Thread>(); // reading, then sending
		// The executor only records the tasks, so the test starts the threads itself and can check
		// whether each one is alive.
		new ServicesSession(task -> loops.add(new Thread(task)), props).run();
		loops.forEach(Thread::start);
		Thread.sleep(200);
		// Accepting and at once closing leaves the session with a dead connection.
		dispatcher.accept().close();
		dispatcher.close();
		// requests keep coming (the robot's own session takes some and the dispatcher drops them)
		for (int i = 0; i < 100 && loops.get(1).isAlive(); i++) {
			InstanceMessage request = new InstanceMessage(robot, "nobody@msn", "help");
			request.setBizCode("nobody");
			Queue.pushRequest(request);
			Thread.sleep(20);
		}
		// join gives the reader up to two seconds to end, after which both loops must be finished.
		loops.get(0).join(2000);
		assertFalse(loops.get(0).isAlive());
		assertFalse(loops.get(1).isAlive());
	}

	@Test
	public void licenceCheckRefusesWithoutKeyFileAndForAnotherMac() throws Exception {
		// the robot's own check with the shipped settings: no key file ships
		Method check = MsnServiceImpl.class.getDeclaredMethod("authentication");
		// authentication is private and returns a Boolean.
		check.setAccessible(true);
		assertFalse((Boolean) check.invoke(service));
		// a key for a MAC address kept for documentation (RFC 7042), on no machine
		assertFalse(new Authentication(new ByteArrayInputStream("00-00-5E-00-53-01\r\n".getBytes("UTF-8"))).authenticateMac());
	}

	/**
	 * The management service on the dispatcher: its handlers answer what the dispatcher hands it, as its
	 * RequestProcess does; every request it got is kept.
	 */
	private static class Management implements Runnable {

		/**
		 * One factory shared by all Management instances creates a handler for each request.
		 */
		private static final ManagementReqHandleFactory FACTORY = new ManagementReqHandleFactory();

		/**
		 * Guarded by the Management monitor: run adds to it and find removes from it.
		 */
		private final List<InstanceMessage> requests = new ArrayList<InstanceMessage>();

		private final PrintWriter out;

		private final BufferedReader in;

		Management(String port) throws Exception {
			Socket socket = new Socket("127.0.0.1", Integer.parseInt(port));
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream());
			// Registers as the receiver of these six management bizCodes.
			for (String key : "command,help,welcome,contact,note,control".split(",")) {
				send(new RegisterMessage(key));
			}
			Thread thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}

		/**
		 * synchronized so that answers from several handler threads don't interleave on the
		 * socket.
		 */
		synchronized void send(RobotMessage msg) {
			out.write(msg.toSendString());
			out.flush();
		}

		// a service's answer to a contact of the robot
		void answer(String contact, int innerType, String text) {
			InstanceMessage msg = new InstanceMessage(robot, contact, text);
			msg.setInnerType(innerType);
			msg.setRequest(false);
			send(msg);
		}

		// takes the first request from that contact with that bizCode, or null
		synchronized InstanceMessage find(String contact, String bizCode) {
			// Removing inside the for-each is fine only because the method returns right after.
			for (InstanceMessage msg : requests) {
				if (msg.getContact().equals(contact) && msg.getBizCode().equals(bizCode)) {
					requests.remove(msg);
					return msg;
				}
			}
			return null;
		}

		InstanceMessage request(String contact, String bizCode) throws InterruptedException {
			InstanceMessage[] found = new InstanceMessage[1];
			// A one-element array lets the lambda hand the found message out; waitFor fails the
			// test after about five seconds.
			waitFor(() -> (found[0] = find(contact, bizCode)) != null);
			return found[0];
		}

		public void run() {
			try {
				StringBuffer content = new StringBuffer();
				for (String line; (line = in.readLine()) != null;) {
					content.append(line).append("\r\n");
					RobotMessage msg = RobotMessage.parseMessage(content);
					if (msg instanceof InstanceMessage) {
						synchronized (this) {
							// The stored clone keeps the recorded request apart from the message
							// the handler thread works on.
							requests.add((InstanceMessage) ((InstanceMessage) msg).clone());
						}
						// Each request gets its own thread, so a slow handler doesn't hold up
						// reading.
						new Thread(() -> handle((InstanceMessage) msg)).start();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private void handle(InstanceMessage msg) {
			try {
				FACTORY.createRequestHandle(msg).handle(msg, new ResponseCallback() {
					public void success(RobotMessage answer) {
						InstanceMessage im = (InstanceMessage) answer;
						// Answers with null or empty text are not sent.
						if (im.getText() != null && im.getText().length() > 0) {
							im.setRequest(false);
							send(im);
						}
					}

					public void success(List<? extends RobotMessage> answers) {
						for (RobotMessage answer : answers) {
							success(answer);
						}
					}

					public void failure(Throwable t) {
						t.printStackTrace();
					}

					// parse forwards the message as it is, without marking it as an answer.
					public void parse(RobotMessage message) {
						send(message);
					}
				});
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
