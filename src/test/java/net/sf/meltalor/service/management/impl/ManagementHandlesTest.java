/*
 * Each test sends a message with a chosen bizCode through Recorder.ask, which gets a handler from
 * ManagementReqHandleFactory and records its answers, then checks the answer texts and the
 * database rows the handler left behind through the shared sqlDao. Every test uses a contact of
 * its own, so per-contact rows and counts from one test never show up in another's queries.
 * Several tests insert rows first to set up what a handler reads, and the help test puts its
 * changed rows back in a finally block so later tests see the usual help table.
 */
package net.sf.meltalor.service.management.impl;

import static net.sf.meltalor.service.management.impl.Recorder.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.impl.HelpHandleImpl;

import org.junit.jupiter.api.Test;

/**
 * The management handlers other than CommandHandle, as ManagementReqHandleFactory joins them.
 */
public class ManagementHandlesTest {

	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

	/**
	 * Returns the first column of the first row, or null when the query finds nothing; meant for
	 * single-column queries, since with several columns the value picked depends on the row map's
	 * iteration order.
	 */
	private Object one(String sql, Object... args) {
		List<Map> rows = sqlDao.qryBySQLText(sql, args);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	@Test
	public void welcomeOnceWithHistory() throws Throwable {
		String c = "welcome@test";
		// One stored question and answer for this contact, which the first welcome replays as
		// history.
		sqlDao.updateBySQLText("INSERT INTO T_MSGTOMSN (ROBOTEMAIL, MSNACC, QUESTION, MSG) VALUES ('robot@test', ?, '问题', '回答')", new Object[] {c});
		Recorder first = ask(c, "welcome", "welcome");
		// Three answers: the greeting, the main-menu state line, and the one history entry.
		assertEquals(3, first.answers.size(), first.texts());
		assertTrue(first.answers.get(0).getText().contains("贝贝"));
		assertTrue(first.answers.get(1).getText().startsWith("您已进入[主菜单]状态"));
		assertEquals("您问过:问题\r\n回答:回答", first.answers.get(2).getText());
		// A welcome also records the contact with STATE 1.
		assertEquals("1", one("SELECT STATE FROM T_CONTACT WHERE CONTACTEMAIL=?", c));

		// A second welcome for the same contact answers nothing, so texts() is the empty string.
		assertEquals("", ask(c, "welcome", "welcome").texts());

		// an answer kept without its question doesn't lose the ones before it
		sqlDao.updateBySQLText("INSERT INTO T_MSGTOMSN (ROBOTEMAIL, MSNACC, QUESTION, MSG) VALUES ('robot@test', ?, '问题二', '回答二')", new Object[] {c});
		// A row with MSG but no QUESTION.
		sqlDao.updateBySQLText("INSERT INTO T_MSGTOMSN (ROBOTEMAIL, MSNACC, MSG) VALUES ('robot@test', ?, '通知')", new Object[] {c});
		String history = ask(c, "welcome", "welcome").texts();
		// The history still starts with the earlier question and ends with the entry that has no
		// question.
		assertTrue(history.startsWith("您问过:问题二\r\n回答:回答二|") && history.endsWith("回答:通知|"), history);
		// History rows are deleted once they have been sent.
		assertEquals("0", one("SELECT COUNT(*) FROM T_MSGTOMSN WHERE MSNACC=?", c).toString());
	}

	@Test
	public void noHelpRowAtAll() {
		Cache cache = (Cache) SpringInstance.getBean("cache");
		// Moving the help rows of commands 0 and 10 aside, then flushing the cached help_ entries,
		// makes getHelp read the table again and find neither row.
		sqlDao.updateBySQLText("UPDATE T_HELP SET COMMANDID=-100 WHERE COMMANDID IN (0, 10)", null);
		cache.flushPattern("help_");
		try {
			InstanceMessage msg = new InstanceMessage("robot@test", "help@test", "list");
			msg.setCommandId(1001);
			assertNull(new HelpHandleImpl().getHelp(msg));
		} finally {
			// Restores the moved rows by HELPCODE: the row with HELPCODE HELP goes back to 0, and
			// every other moved row goes back to 10.
			sqlDao.updateBySQLText("UPDATE T_HELP SET COMMANDID=CASE HELPCODE WHEN 'HELP' THEN 0 ELSE 10 END WHERE COMMANDID=-100", null);
		}
	}

	@Test
	public void contactReports() throws Throwable {
		String c = "contact@test";
		ask(c, "contact", "add");
		// contact add sets STATE to 1, and contact del sets it back to 0.
		assertEquals("1", one("SELECT STATE FROM T_CONTACT WHERE CONTACTEMAIL=?", c));
		ask(c, "contact", "del");
		assertEquals("0", one("SELECT STATE FROM T_CONTACT WHERE CONTACTEMAIL=?", c));
	}

	@Test
	public void logRecordsEveryLineAndFiresEvents() throws Throwable {
		String c = "log@test";
		sqlDao.updateBySQLText("INSERT INTO T_ADVERTISEMENT (CONTENT, PRIORITY) VALUES ('广告', 2)", null);
		String today = new SimpleDateFormat("MMdd").format(new Date());
		// Keyed by today's MMdd, so the first logged line of the day carries it.
		sqlDao.updateBySQLText("INSERT INTO T_EVERYDAY (EVERYDAYID, MONTHDATE, CONTENT, TYPE) VALUES (SEQ_ROBOT.NEXTVAL, ?, '一句话', '每日一句')", new Object[] {today});

		boolean[] ad = new boolean[5];
		for (int i = 0; i < ad.length; i++) {
			String texts = ask(c, "log", "line" + i).texts();
			assertEquals(i == 0, texts.contains("[每日一句]\r\n一句话"), texts);
			ad[i] = texts.contains("广告");
		}
		// after the first line loads them, the advertisement comes with every second line
		assertNotEquals(ad[1], ad[2]);
		assertNotEquals(ad[2], ad[3]);
		assertNotEquals(ad[3], ad[4]);
		// Every line is logged, including those that carried extra answers: five lines give five
		// rows.
		assertEquals("5", one("SELECT COUNT(*) FROM T_ROBOTLOG WHERE CONTACTEMAIL=?", c).toString());
	}

	@Test
	public void noteAndDeal() throws Throwable {
		String c = "note@test";
		assertEquals("谢谢您的留言,作者会尽快处理!|", ask(c, "note", "希望能够完善功能").texts());
		assertEquals("希望能够完善功能", one("SELECT CONTENT FROM T_NOTE WHERE CONTACTEMAIL=?", c));
		// An empty note makes handle throw, and ask passes the exception through.
		assertThrows(IllegalArgumentException.class, () -> ask(c, "note", ""));

		assertTrue(ask(c, "deal", "").texts().startsWith("联系作者"));
	}

	@Test
	public void friendsAreCountedOnceAndMakeVip() throws Throwable {
		String c = "friend@test";
		// Ten introduced contacts are registered through contact add; the stranger is not, so it
		// is never counted.
		StringBuffer friends = new StringBuffer("stranger@test");
		for (int i = 0; i < 10; i++) {
			ask("friend" + i + "@test", "contact", "add");
			friends.append(",friend").append(i).append("@test");
		}
		ask(c, "contact", "add");
		assertEquals("您这次介绍了1位朋友,一共介绍了1位朋友.|", ask(c, "friend", "friend0@test, stranger@test").texts());
		// friend0 was already counted by the first call, so only friend1 to friend9 are new: 9
		// this time, 1 + 9 = 10 in all, which makes the contact a VIP.
		assertEquals("您这次介绍了9位朋友,一共介绍了10位朋友.\r\n您已经成为VIP用户!|", ask(c, "friend", friends.toString()).texts());
		assertEquals("1", one("SELECT VIP FROM T_CONTACT WHERE CONTACTEMAIL=?", c));
		// a friend counts for the first who introduced it
		assertTrue(ask("late@test", "friend", "friend1@test").texts().startsWith("您这次介绍了0位朋友"));
	}

	@Test
	public void controlCommandsGoToTheRobot() throws Throwable {
		// login comes back as an inner control message whose text is the line prefixed with
		// control.
		InstanceMessage login = ask("admin@test", "control", "login x@y.z pwd").answers.get(0);
		assertEquals(InstanceMessage.INNERTYPE_MSNCONTROL, login.getInnerType());
		assertEquals("control login x@y.z pwd", login.getText());
		assertEquals("control typing|", ask("admin@test", "control", "typing").texts());
		// A login without its password is rejected with an exception.
		assertThrows(IllegalArgumentException.class, () -> ask("admin@test", "control", "login x@y.z"));
	}
}
