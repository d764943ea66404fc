/*
 * Drives GameReqHandleFactory the way the service does: each ask builds an InstanceMessage with a
 * bizCode and text, gets a handler from the factory and collects its answers in a Recorder. Setup
 * starts a MUD server for xkx, points hy at a closed port, fills in the link properties and
 * inserts one music row. Tests cover the states of the guess game and the flash links. They also
 * cover MUD sessions whose lines arrive on later requests, and games started from inside delivery
 * callbacks, which must leave SendResponse logging nothing.
 */
package net.sf.meltalor.service.game.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mud.MudServer;
import net.sf.meltalor.service.game.impl.process.Guess;
import net.sf.meltalor.service.game.impl.process.SendResponse;
import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The game jobs as the service joins them: bizCode guess/flash/xkx/hy, the text after the bizCode word.
 */
public class GameReqHandleFactoryTest {

	private static final String LINK = "http://host/";

	/**
	 * One factory serves every test, so game state kept per contact lasts across asks; each test
	 * uses its own contacts.
	 */
	private static GameReqHandleFactory factory = new GameReqHandleFactory();

	private static MudServer mud;

	@BeforeAll
	public static void start() throws Exception {
		// Port 0 lets the server take a free port, read back with getPort.
		mud = new MudServer(0, "xkx");
		new Thread(mud).start();
		Properties p = new Properties();
		// ACCOUNT in the music link is replaced by the contact's email, as flashLinks shows.
		p.setProperty("flash_music", LINK + "music?u=ACCOUNT;music");
		for (String key : new String[] {"flash_game", "tv_link", "pps_link", "pplive_link", "unicom"}) {
			// Each link value has the form url;title, and it comes back as the answer text.
			p.setProperty(key, LINK + key + ";" + key);
		}
		p.setProperty("xkx_mud_ip", "127.0.0.1");
		p.setProperty("xkx_mud_port", String.valueOf(mud.getPort()));
		// no server on hy's port
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		p.setProperty("hy_mud_ip", "127.0.0.1");
		p.setProperty("hy_mud_port", String.valueOf(closed.getLocalPort()));
		factory.setProperties(p);
		TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
		sqlDao.updateBySQLText("INSERT INTO T_MUSIC (MUSICID, GROUPID, TITLE, SINGER) VALUES (1, 1, '七里香', '周杰伦')", null);
	}

	@AfterAll
	public static void stop() throws Exception {
		mud.close();
	}

	@Test
	public void guessFromStartToWinOrQuit() throws Throwable {
		String c = "guess@test";
		// The first ask passes commandId 20 with empty text, and the answer announces entry into
		// the game.
		assertTrue(ask(c, 20, "guess", "").texts().startsWith("您已进入[猜数字]状态"));
		// Before start, a guess is answered with GAME_NO_START.
		assertEquals(ConstantField.GAME_NO_START + "|", ask(c, "guess", "1234").texts());
		assertEquals(ConstantField.GAME_START + "|", ask(c, "guess", "start").texts());
		// A repeated digit, a letter, three digits and five digits are all rejected.
		for (String bad : new String[] {"1123", "12a4", "123", "12345"}) {
			assertEquals(ConstantField.GAME_INCORRECT_INPUT + "|", ask(c, "guess", bad).texts(), bad);
		}
		// The answer is read from the shared cache under guess_digit_ plus the contact.
		String correct = ((Guess) ((Cache) SpringInstance.getBean("cache")).getFromCache("guess_digit_" + c)).getCorrect();
		// Swapping the first two digits keeps all 4 present but only 2 in place, so 5678 becomes
		// 6578 and scores 2A4B.
		String swapped = "" + correct.charAt(1) + correct.charAt(0) + correct.substring(2);
		assertEquals("2A4B(2个数字和位置都正确,4个数字存在)\r\n" + ConstantField.GAME_FAILED + "|", ask(c, "guess", swapped).texts());
		assertEquals("4A4B(4个数字和位置都正确,4个数字存在)\r\n" + ConstantField.GAME_SUCCESS + "|", ask(c, "guess", correct).texts());
		// A win ends the game, so the next guess gets GAME_NO_START.
		assertEquals(ConstantField.GAME_NO_START + "|", ask(c, "guess", correct).texts());

		ask(c, "guess", "start");
		correct = ((Guess) ((Cache) SpringInstance.getBean("cache")).getFromCache("guess_digit_" + c)).getCorrect();
		// quit reveals the answer and ends the game.
		assertEquals("答案:" + correct + "|", ask(c, "guess", "quit").texts());
		assertEquals(ConstantField.GAME_NO_START + "|", ask(c, "guess", "quit").texts());
	}

	@Test
	public void flashLinks() throws Throwable {
		String c = "flash@test";
		assertEquals(LINK + "flash_game;flash_game|", ask(c, "flash", "game").texts());
		// An unknown flash word falls back to flash_game.
		assertEquals(LINK + "flash_game;flash_game|", ask(c, "flash", "other").texts());
		assertEquals(LINK + "tv_link;tv_link|", ask(c, "flash", "tv").texts());
		assertEquals(LINK + "pps_link;pps_link|", ask(c, "flash", "pps").texts());
		assertEquals(LINK + "unicom;unicom|", ask(c, "flash", "unicom").texts());
		assertEquals(LINK + "music?u=flash@test;music|", ask(c, "flash", "music").texts());
		// A music query with no matching singer gives just the plain link.
		assertEquals(LINK + "music?u=flash@test;music|", ask(c, "flash", "music 没有").texts());
		Recorder music = ask(c, "flash", "music 周杰伦");
		// A matching singer adds an invitation line first: innerType 0 for that text, 1 for the
		// activity link.
		assertEquals("你想听周杰伦演唱的'七里香'吗? 接受邀请即可听音乐|" + LINK + "music?u=flash@test;music|", music.texts());
		assertEquals(0, music.answers.get(0).getInnerType());
		assertEquals(1, music.answers.get(1).getInnerType());
		// the link opens an activity, the alert is shown as an IM
		Recorder pplive = ask(c, "flash", "pplive");
		assertEquals(LINK + "pplive_link;pplive_link|" + ConstantField.PPLIVE_ALERT + "|", pplive.texts());
		assertEquals(1, pplive.answers.get(0).getInnerType());
		assertEquals(0, pplive.answers.get(1).getInnerType());
		// Empty text is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ask(c, "flash", ""));
	}

	@Test
	public void mudSessionAgainstTheServer() throws Throwable {
		String c = "mud@test";
		// With no session, a command gets a help hint.
		assertTrue(ask(c, "xkx", "look").texts().endsWith("详见help xkx|"));
		// the server's lines come with the next poll to the last request's callback, colours and prompts taken out
		Recorder game = new Recorder();
		for (String text : new String[] {"start", "look", "say 你好"}) {
			// All three asks share one Recorder, so lines delivered to the last request's callback
			// land there.
			ask(game, c, 0, "xkx", text);
		}
		String lines = game.waitFor("say 你好");
		assertTrue(lines.startsWith("欢迎来到xkx( MUD替身服务器 )\r\n客栈 - "), lines);
		assertTrue(lines.contains("出口是 east 和 north。") && lines.endsWith("say 你好|"), lines);
		// \033 starts terminal colour codes, and the regex looks for clock-like prompts.
		assertTrue(!lines.contains("\033") && !lines.matches("(?s).*\\d\\d:\\d\\d:\\d\\d>.*"), lines);

		// a second start keeps the live session
		assertEquals("您已经起动了MUD游戏|", ask(c, "xkx", "start").texts());
		// With a live session, look gets no immediate answer; its output comes on a later poll.
		assertEquals("", ask(c, "xkx", "look").texts());
		assertEquals("您已经正常退出MUD游戏|", ask(c, "xkx", "quit").texts());
		assertTrue(ask(c, "xkx", "look").texts().endsWith("详见help xkx|"));
		assertTrue(ask(c, "hy", "look").texts().endsWith("详见help hy|"));

		// a server that can't be reached is reported, and no session is kept
		assertEquals("连接服务器出错|", ask(c, "hy", "start").texts());
		assertTrue(ask(c, "hy", "look").texts().endsWith("详见help hy|"));
	}

	@Test
	public void gameStartedWhileLinesAreSent() throws Throwable {
		// Any log output from SendResponse during the test fails the final assertion.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(SendResponse.class).addAppender(appender);
		// the first lines that the sweep delivers to each player start another player's game
		List<String> others = new ArrayList<String>();
		Recorder[] players = new Recorder[3];
		for (int i = 0; i < players.length; i++) {
			players[i] = new Recorder() {
				public synchronized void success(RobotMessage message) {
					super.success(message);
					try {
						String other = "other" + others.size() + "@test";
						others.add(other);
						ask(other, "xkx", "start");
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
			};
			// Each player gets its own Recorder, whose success starts a game for a new contact
			// from inside the callback.
			ask(players[i], "player" + i + "@test", 0, "xkx", "start");
		}
		for (int i = 0; i < players.length; i++) {
			// Waits up to ten seconds for each player's first lines.
			players[i].waitFor("( Xiao er )");
			ask("player" + i + "@test", "xkx", "quit");
		}
		for (String other : others) {
			ask(other, "xkx", "quit");
		}
		// The appender is removed before the assertion so that later output doesn't land in log.
		Logger.getLogger(SendResponse.class).removeAppender(appender);
		assertEquals("", log.toString());
	}

	private static Recorder ask(String contact, String bizCode, String text) throws Throwable {
		return ask(contact, 0, bizCode, text);
	}

	private static Recorder ask(String contact, int commandId, String bizCode, String text) throws Throwable {
		return ask(new Recorder(), contact, commandId, bizCode, text);
	}

	/**
	 * Every overload ends here; the robot is robot@test and commandId defaults to 0.
	 */
	private static Recorder ask(Recorder recorder, String contact, int commandId, String bizCode, String text) throws Throwable {
		InstanceMessage msg = new InstanceMessage("robot@test", contact, text);
		msg.setBizCode(bizCode);
		msg.setCommandId(commandId);
		factory.createRequestHandle(msg).handle(msg, recorder);
		return recorder;
	}

	private static class Recorder implements ResponseCallback {

		private List<InstanceMessage> answers = new ArrayList<InstanceMessage>();

		/**
		 * Joins every answer text with a trailing |, so answers a and b give a|b|, and no answers
		 * give an empty string.
		 */
		synchronized String texts() {
			StringBuffer sb = new StringBuffer();
			for (InstanceMessage answer : answers) {
				sb.append(answer.getText()).append('|');
			}
			return sb.toString();
		}

		// all that came until a text ends with the given one (MUD lines come every 3 seconds)
		String waitFor(String end) throws InterruptedException {
			// Polls up to 100 times at 100 ms and returns whatever has arrived even if end never
			// came, leaving the caller's assertion to fail.
			for (int i = 0; i < 100 && !texts().endsWith(end + "|"); i++) {
				Thread.sleep(100);
			}
			return texts();
		}

		public synchronized void success(RobotMessage message) {
			// null answers are ignored.
			if (message != null) {
				answers.add((InstanceMessage) message);
			}
		}

		public void success(List<? extends RobotMessage> messages) {
			for (RobotMessage message : messages) {
				success(message);
			}
		}

		/**
		 * Failures are dropped, so a failing handler shows only as missing answers.
		 */
		public void failure(Throwable t) {
		}

		public void parse(RobotMessage message) {
		}
	}
}
