/*
 * Stand-in for the MSN network, which is gone (not part of JML): an in-memory network inside this JVM. Messengers
 * that log in are online under their address; people (Person) are everyone else: they add or remove a robot,
 * open a conversation, type lines, and see what robots send them. Everything sent travels in order on one
 * thread, the wire; a line to an online messenger fires its listeners there.
 */
package net.sf.jml;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class MsnNetwork {

	private static final Map<Email, MsnMessenger> ONLINE = new ConcurrentHashMap<Email, MsnMessenger>();

	private static final Map<Email, Person> PEOPLE = new ConcurrentHashMap<Email, Person>();

	// who added a robot while it was offline
	private static final Map<Email, List<MsnContactPending>> PENDING = new ConcurrentHashMap<Email, List<MsnContactPending>>();

	private static final ExecutorService WIRE = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "msn-network");
		thread.setDaemon(true);
		return thread;
	});

	private MsnNetwork() {
	}

	/**
	 * the messenger logged in under that address, or null
	 */
	public static MsnMessenger online(String email) {
		return ONLINE.get(Email.parseStr(email));
	}

	public static Person person(String email) {
		return PEOPLE.computeIfAbsent(Email.parseStr(email), Person::new);
	}

	static List<MsnContactPending> login(MsnMessenger messenger) {
		Email email = messenger.getOwner().getEmail();
		ONLINE.put(email, messenger);
		List<MsnContactPending> pending = PENDING.remove(email);
		return pending == null ? new ArrayList<MsnContactPending>() : pending;
	}

	static boolean logout(MsnMessenger messenger) {
		return ONLINE.remove(messenger.getOwner().getEmail(), messenger);
	}

	/**
	 * a line: to an online messenger on its switchboard with the sender, else to the person with that address
	 */
	static void send(Email from, Email to, String text) {
		wire(() -> {
			MsnMessenger messenger = ONLINE.get(to);
			if (messenger != null) {
				messenger.received(from, text);
			} else {
				person(to.getEmailAddress()).seen.add(text);
			}
		});
	}

	/**
	 * what only a person's window shows: typing notices, activities, activity data
	 */
	static void show(Email to, String line) {
		wire(() -> person(to.getEmailAddress()).seen.add(line));
	}

	private static void wire(Runnable task) {
		WIRE.execute(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		});
	}

	/**
	 * someone on the network who is not a messenger: a contact of the robots
	 */
	public static final class Person {

		private final Email email;

		/**
		 * what robots sent this person, in order: their lines, "[typing] name", "[activity] name url", "[data] text"
		 */
		public final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();

		private Person(Email email) {
			this.email = email;
		}

		public void addRobot(String robot) {
			Email to = Email.parseStr(robot);
			wire(() -> {
				MsnMessenger messenger = ONLINE.get(to);
				if (messenger != null) {
					messenger.addedBy(email, true);
				} else {
					PENDING.computeIfAbsent(to, k -> new ArrayList<MsnContactPending>()).add(new MsnContactPending(email, new Date()));
				}
			});
		}

		public void removeRobot(String robot) {
			Email to = Email.parseStr(robot);
			wire(() -> {
				MsnMessenger messenger = ONLINE.get(to);
				if (messenger != null) {
					messenger.addedBy(email, false);
				}
			});
		}

		/**
		 * opens a conversation window with an online robot
		 */
		public void open(String robot) {
			Email to = Email.parseStr(robot);
			wire(() -> {
				MsnMessenger messenger = ONLINE.get(to);
				if (messenger != null) {
					messenger.switchboard(email);
				}
			});
		}

		/**
		 * types a line to a robot (opening the conversation if needed)
		 */
		public void send(String robot, String text) {
			MsnNetwork.send(email, Email.parseStr(robot), text);
		}
	}
}
