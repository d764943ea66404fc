package net.sf.meltalor.service.read.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import msnpeer.PeerRobot;
import net.sf.jml.Email;
import net.sf.jml.MsnMessenger;
import net.sf.jml.impl.MsnMessengerFactory;
import net.sf.meltalor.service.read.download.iq.DownloadIq4;
import net.sf.meltalor.service.read.download.joke.DownloadJoke3;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DownloadJoke3 and DownloadIq4 walk the stand-in peer robot's menus (stubs/msnpeer/peer.txt) and store its items.
 */
public class MsnDownloadTest {

	private static TiSqlDao sqlDao;

	private static String peer;

	@BeforeAll
	public static void peer() throws Exception {
		sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
		// The peer answers from the menus in this file; its address is where walk() sends "help".
		PeerRobot robot = new PeerRobot("stubs/msnpeer/peer.txt");
		robot.start();
		peer = robot.getEmail();
	}

	// start() without its 10 s wait for the login, which the in-memory network does at once
	private static void walk(Object downloader) throws Exception {
		MsnMessenger messenger = MsnMessengerFactory.createMsnMessenger("robot@mail.example", "YOUR_PASSWORD");
		// initMessenger is private; it hooks the downloader onto the messenger before login.
		Method init = downloader.getClass().getDeclaredMethod("initMessenger", MsnMessenger.class);
		init.setAccessible(true);
		init.invoke(downloader, messenger);
		messenger.login();
		// The walk starts with "help" sent to the peer.
		messenger.sendText(Email.parseStr(peer), "help");
	}

	// the rows of the query once it has that many, then deleted so the other tests see none of them
	private static List<Object> rows(String select, String delete, int count) throws InterruptedException {
		List<Object> rows = null;
		// rows is never null on return: the first pass always queries.
		for (int i = 0; i < 100 && (rows == null || rows.size() < count); i++) {
			Thread.sleep(50);
			rows = sqlDao.qryBySQLText(select, null);
		}
		sqlDao.updateBySQLText(delete, null);
		return rows;
	}

	@Test
	public void jokesAndQuestionsOfThePeerAreStored() throws Exception {
		walk(new DownloadJoke3());
		assertEquals("[{TITLE=笑话, TYPE=null, CONTENT=老师问:你为什么上课睡觉?学生说:因为我在梦里学习。}, "
				+ "{TITLE=笑话, TYPE=null, CONTENT=儿子问爸爸:什么是遗传?爸爸说:你爷爷有钱,我有钱,你也会有钱。}, "
				+ "{TITLE=笑话, TYPE=null, CONTENT=小明说:我家的狗会算数。问它二加二,它叫了四声。}]",
				rows("SELECT TITLE, TYPE, CONTENT FROM T_JOKE WHERE TITLE='笑话' ORDER BY JOKEID", "DELETE FROM T_JOKE WHERE TITLE='笑话'", 3).toString());

		// the rows stored after the walk began (other tests store questions too)
		String after = "FROM T_IQ WHERE IQID>" + ((Map<?, ?>) sqlDao.qryBySQLText("SELECT NVL(MAX(IQID),0) M FROM T_IQ", null).get(0)).get("M");
		walk(new DownloadIq4());
		assertEquals("[{QUESTION=什么东西越洗越脏?, ANSWER=水}, {QUESTION=什么路最窄?, ANSWER=冤家路窄}]",
				rows("SELECT QUESTION, ANSWER " + after + " ORDER BY IQID", "DELETE " + after, 2).toString());
	}
}
