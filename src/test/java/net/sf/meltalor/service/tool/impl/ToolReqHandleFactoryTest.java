/*
 * Tests the timer, cost, address, faq, biz, safe, map, luck and find handles through a local ask
 * helper that calls Recorder.ask and keeps the answer texts. error() expects the
 * IllegalArgumentException the handles throw on bad input and returns its message. Two tests go
 * past single calls. One runs TimerNotifyTask on its own thread against a GreenMail SMTP server on
 * a free port. The other feeds a RequestProcess thread through Queue, and pushed() reads
 * Queue.popResponse until enough answers for a contact have arrived. The shared sqlDao seeds
 * tables and checks rows directly. Each test uses its own contact, so one test's rows never show
 * in another's list or totals.
 */
package net.sf.meltalor.service.tool.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import net.sf.meltalor.service.tool.impl.process.TimerNotifyTask;
import net.sf.meltalor.util.SenderMail;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.RequestHandleFactory;
import net.sf.meltalor.util.service.impl.Queue;
import net.sf.meltalor.util.service.impl.RequestProcess;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The tool's database jobs as the service joins them: bizCode, then the text after the bizCode word.
 */
public class ToolReqHandleFactoryTest {

	private static TiSqlDao sqlDao;

	@BeforeAll
	public static void start() {
		sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	}

	@Test
	public void timerAddListDel() throws Throwable {
		String c = "timer@test";
		// The date is yyyyMMddHHmm, so 200812241930 is listed as 08年12月24日19时30分, and 'w' marks
		// the timer as weekly.
		assertEquals("[您的设置已成功]", ask(c, "timer", "add 200812241930 w 每周例会").toString());
		ask(c, "timer", "add 203001020304 I am late");
		// The email: part holds comma-separated recipients, and the bracketed part of the text
		// becomes the mail subject.
		ask(c, "timer", "add 203001020304 email:a@x.example,b@y.example [祝福]生日快乐");
		String list = ask(c, "timer", "list").get(0);
		String[] lines = list.split("\r\n");
		// Each timer takes two lines, a header with its id and a line of content, so three timers
		// give six lines.
		assertEquals(6, lines.length, list);
		assertTrue(lines[0].endsWith(".[08年12月24日19时30分] '每周提醒'"), lines[0]);
		assertEquals("I am late", lines[3]);
		assertTrue(lines[4].endsWith("'定时邮件'"), lines[4]);
		// MAX(EMAIL) picks the only non-null address among this contact's timers.
		Map row = (Map) sqlDao.qryBySQLText("SELECT MIN(NEXTNOTIFYTIME) NEXTTIME, MAX(EMAIL) EMAIL FROM T_TIMER WHERE CONTACTEMAIL=?",
				new Object[] {c}).get(0);
		assertEquals("a@x.example,b@y.example", row.get("EMAIL"));
		// the weekly timer of 2008 is moved to its next time after now
		assertTrue(((Timestamp) row.get("NEXTTIME")).getTime() > System.currentTimeMillis());

		// The timer id is the text before the first '.' of its header line.
		String id = lines[0].substring(0, lines[0].indexOf('.'));
		assertEquals("[编号为" + id + "的提醒设置已经被删除!]", ask(c, "timer", "del " + id).toString());
		assertEquals("您输入的编号不正确,请使用list查看编号", error(c, "timer", "del " + id));
		// A short date fails the format check with IllegalArgumentException, while letters reach
		// date parsing and raise ParseException.
		assertEquals("您输入的日期格式不正确", error(c, "timer", "add 123 内容"));
		assertThrows(java.text.ParseException.class, () -> ask(c, "timer", "add abcd 内容"));
		assertEquals("您输入的参数不正确", error(c, "timer", "set 1"));
		assertEquals("您还未设置提醒!", error("nobody@test", "timer", "list"));
		// a period letter in capitals is that period
		ask("upper@test", "timer", "add 203001020304 W 周会");
		assertTrue(ask("upper@test", "timer", "list").get(0).contains("'每周提醒'"));
	}

	@Test
	public void dueTimersAreSentAndMailedOnce() throws Throwable {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			sqlDao.updateBySQLText("UPDATE T_PROPERTIES SET VAL=? WHERE NAME='SMTP_PORT'", new Object[] {"" + port});
			String c = "due@test";
			// Both timers are expected to be due when the task first runs, because their messages
			// come in its first pass.
			ask(c, "timer", "add 0000 email:a@x.example,b@y.example [祝福]祝你生日快乐");
			ask(c, "timer", "add 0000 吃药");
			Timestamp hourAgo = new Timestamp(System.currentTimeMillis() - 3600000);
			// This inserts a weekly timer whose next time is an hour ago; the values follow the
			// parameter order of the named ADD_TIMER statement.
			sqlDao.updateBySQLName("ADD_TIMER", new Object[] {c, "robot@test", hourAgo, hourAgo, "w", "开会", null});

			TimerNotifyTask task = new TimerNotifyTask();
			task.setSqlDao(sqlDao);
			task.setSenderMail(new SenderMail());
			// notifyTask loops, sleeping between passes, and interrupt() below wakes it for
			// another pass.
			Thread run = new Thread(task::notifyTask);
			run.start();
			// The first pass pushes three messages for this contact: a mail-sent notice and two
			// reminders.
			List<String> first = pushed(c, 3);
			assertEquals("[定时邮件已发送:\r\n[祝福]祝你生日快乐, 提醒:\r\n吃药, 提醒:\r\n开会]", first.toString());
			// One mail to two recipients arrives as two messages at GreenMail.
			assertTrue(mail.waitForIncomingEmail(5000, 2));
			MimeMessage got = mail.getReceivedMessages()[0];
			assertEquals("祝福", got.getSubject());
			assertEquals("祝你生日快乐", got.getContent().toString().trim());
			assertEquals(c, got.getFrom()[0].toString());
			assertEquals(2, got.getAllRecipients().length);
			// the second pass repeats the messages, not the mail
			interrupt(run);
			assertEquals(first, pushed(c, 3));
			interrupt(run);
			// join returns only after the thread ends following the second wake-up.
			run.join();
			assertEquals(2, mail.getReceivedMessages().length);
			// one-shot timers are done, the weekly one comes again in a week
			String list = ask(c, "timer", "list").get(0);
			assertTrue(list.endsWith("'每周提醒'\r\n开会\r\n") && list.split("\r\n").length == 2, list);
			Timestamp next = (Timestamp) ((Map) sqlDao.qryBySQLText("SELECT NEXTNOTIFYTIME FROM T_TIMER WHERE CONTACTEMAIL=?",
					new Object[] {c}).get(0)).get("NEXTNOTIFYTIME");
			// Worked example: one week is 7 × 24 × 3,600,000 = 604,800,000 ms added to hourAgo.
			assertEquals(hourAgo.getTime() + 7 * 24 * 3600000L, next.getTime());
		} finally {
			mail.stop();
		}
	}

	@Test
	public void costSavesSpendsAndBalances() throws Throwable {
		String c = "cost@test";
		assertEquals("[1 条纪录添加成功。]", ask(c, "cost", "save 1000").toString());
		ask(c, "cost", "spend 100 买衣服");
		ask(c, "cost", "spend 25.5");
		ask(c, "cost", "spend 30 请 朋友 吃饭");
		// Records come newest first after a header line, so "list 5" gives the header plus the
		// four records, and "list" gives the header and one record.
		List<String> list = lines(ask(c, "cost", "list 5").get(0));
		assertEquals(5, list.size());
		assertTrue(list.get(0).startsWith("日期") && list.get(0).endsWith("说明"), list.get(0));
		assertTrue(list.get(1).endsWith("-30.0             请 朋友 吃饭"), list.get(1));
		assertTrue(list.get(2).endsWith("-25.5             支出"), list.get(2));
		assertTrue(list.get(4).endsWith("1000.0             存钱/取消"), list.get(4));
		assertEquals(2, lines(ask(c, "cost", "list").get(0)).size());
		// Spending is 100 + 25.5 + 30 = 155.5, so the balance is 1000 − 155.5 = 844.5. The failed
		// "spend abc" below adds nothing.
		assertEquals("[收入: 1000.0\r\n支出: 155.5\r\n收支余额: 844.5]", ask(c, "cost", "balance").toString());
		assertThrows(NumberFormatException.class, () -> ask(c, "cost", "spend abc"));
		// Four records are deleted: the save and the three spends.
		assertEquals("[4 条纪录成功删除。]", ask(c, "cost", "reset").toString());
		assertEquals("[收入: 0.0\r\n支出: 0.0\r\n收支余额: 0.0]", ask(c, "cost", "balance").toString());
	}

	@Test
	public void addressBook() throws Throwable {
		String c = "address@test";
		assertEquals("[您已经成功添加一条通讯录]", ask(c, "address", "add 张三 13012345678").toString());
		ask(c, "address", "add 李四 13912345678");
		assertEquals("[张三<--->13012345678, 李四<--->13912345678]", ask(c, "address", "list").toString());
		assertEquals("您输入的手机号不正确", error(c, "address", "add 王五 12345"));
		assertEquals("[您已经从通讯录中删除张三]", ask(c, "address", "del 张三").toString());
		// A contact can be deleted by name or by phone number.
		assertEquals("[您已经从通讯录中删除13912345678]", ask(c, "address", "del 13912345678").toString());
		assertEquals("[您的通讯录中没有赵六]", ask(c, "address", "del 赵六").toString());
		assertEquals("您的输入不正确,输入address可以查看帮助", error(c, "address", "add 王五"));
	}

	@Test
	public void faqAndBizPageByTen() throws Throwable {
		// Thirteen rows make one page of ten and a second page of three.
		for (int i = 1; i <= 13; i++) {
			sqlDao.updateBySQLText("INSERT INTO T_FAQ VALUES (?, ?, ?)", new Object[] {i, "问题" + i, "回答" + i});
		}
		sqlDao.updateBySQLText("INSERT INTO T_BUSINESS VALUES (7, '彩铃', '每月5元')", null);
		String c = "faq@test";
		List<String> page = lines(ask(c, "faq", "list").get(0));
		assertEquals(10, page.size());
		assertEquals("1. 问题1", page.get(0));
		assertEquals("[11. 问题11\n12. 问题12\n13. 问题13\n]", ask(c, "faq", "next").toString());
		// "next" past the last page finds nothing, and "pre" from there returns the first page
		// twice, never going before it.
		assertEquals("[对不起,没有查到结果]", ask(c, "faq", "next").toString());
		assertEquals(page, lines(ask(c, "faq", "pre").get(0)));
		assertEquals(page, lines(ask(c, "faq", "pre").get(0)));
		assertEquals("[12. 问题12\n\n回答12]", ask(c, "faq", "list 12").toString());
		assertEquals("[13. 问题13\n]", ask(c, "faq", "search 回答13").toString());
		// NumberFormatException is an IllegalArgumentException, so either exception passes this
		// check.
		assertThrows(IllegalArgumentException.class, () -> ask(c, "faq", "list x"));
		assertEquals("您输入的参数不正确,请参考help faq", error(c, "faq", "xyz"));
		assertEquals("[7. 彩铃\n]", ask(c, "biz", "search 5元").toString());
		assertEquals("[7. 彩铃\n\n每月5元]", ask(c, "biz", "list 7").toString());
	}

	@Test
	public void safeSetAndList() throws Throwable {
		String c = "safe@test";
		assertEquals("您还没有设置月经信息,请使用safe set设置", error(c, "safe", "list"));
		// Setting the cycle with 'w' also adds a weekly timer, which the next line finds in the
		// timer list.
		String set = ask(c, "safe", "set 20080103 30 w").get(0);
		assertTrue(set.startsWith("您的设置已成功,将每周提醒您\r\n"), set);
		assertTrue(ask(c, "timer", "list").get(0).contains("'每周提醒'\r\n[安全期提醒]上次月..."));
		assertEquals(set.substring(set.indexOf("\r\n") + 2), ask(c, "safe", "list").get(0));
		// Worked example: 2008-01-03 plus the 30-day cycle gives a period starting 02-02. The next
		// period would start 03-03, and 03-03 minus 14 days is 02-18, the day listed as ovulation.
		assertEquals("[2008年02月(上次月经2008年01月03日,周期30天):\r\n02月01日 安全期\r\n02月02日-06日 月经期\r\n"
				+ "02月07日-12日 安全期\r\n02月13日-17日 危险期(排卵期)\r\n02月18日 危险期(排卵日)\r\n"
				+ "02月19日-22日 危险期(排卵期)\r\n02月23日-29日 安全期]", ask(c, "safe", "list 20080103 30 200802").toString());
		assertEquals("您输入的日期格式不正确,请使用yyyyMMdd", error(c, "safe", "list 20081301"));
		assertEquals("您输入的月经周期不正确,周期应在20到45天之间", error(c, "safe", "set 20080103 99"));
		// "set" with no arguments cancels the setting and its timer. A second call only reports
		// that nothing is set.
		assertEquals("[您的月经信息已经取消]", ask(c, "safe", "set").toString());
		assertEquals("您还未设置提醒!", error(c, "timer", "list"));
		assertEquals("[您还没有设置月经信息]", ask(c, "safe", "set").toString());
	}

	@Test
	public void mapSendsItsLinkAsActivity() throws Throwable {
		// Empty text yields one activity (innerType 1) whose link includes the contact's account.
		InstanceMessage answer = Recorder.ask("map@test", "map", "").answers.get(0);
		assertEquals("http://map.robot-host.example/map.jsp?account=map@test;地图;1", answer.getText());
		assertEquals(1, answer.getInnerType());
	}

	@Test
	public void luckAndFindReadTheirTables() throws Throwable {
		sqlDao.updateBySQLText("INSERT INTO T_DREAM VALUES ('蛇', '梦见蛇'), ('水', '梦见水')", null);
		sqlDao.updateBySQLText("INSERT INTO T_LUCKBIRTH VALUES (1, '摩羯座', '1', '3', '坚毅', '雪割草')", null);
		sqlDao.updateBySQLText("INSERT INTO T_HISTORY VALUES ('0101', '元旦')", null);
		String c = "luck@test";
		// With no keyword, the dream keywords are listed joined by commas.
		assertEquals("[水,蛇]", ask(c, "luck", "dream").toString());
		assertEquals("[梦见蛇]", ask(c, "luck", "dream 蛇").toString());
		assertEquals("周公解梦:您查询的结果不存在,请使用luck dream查看关键字", error(c, "luck", "dream 龙"));
		assertEquals("[雪割草]", ask(c, "luck", "birth 1月3日 3").toString());
		assertEquals("没有查到您要的信息,请确认参数输入是否正确", error(c, "luck", "list 双鱼+虎"));
		assertEquals("[元旦]", ask(c, "find", "history 0101").toString());
		assertEquals("非常抱歉,没有查到李白的信息!", error(c, "find", "person 李白"));
	}

	// RequestProcess turns what the handles give into answers: a badly typed number; a list with gaps
	@Test
	public void requestProcessAnswers() throws Throwable {
		ToolReqHandleFactory tool = Recorder.factory();
		// Runnable::run makes RequestProcess run each job on its own thread. The wrapper sends the
		// "list" bizCode to a handle that answers with a null entry and an answer with null text.
		Thread process = new Thread(new RequestProcess(Runnable::run, new Properties(), new RequestHandleFactory() {
			public RequestHandle createRequestHandle(InstanceMessage msg) {
				if (!"list".equals(msg.getBizCode())) {
					return tool.createRequestHandle(msg);
				}
				return (m, callback) -> callback.success(Arrays.asList(answer(m, "一"), null, answer(m, "二"), answer(m, null)));
			}

			public void setProperties(Properties properties) {
			}
		}));
		process.setDaemon(true);
		process.start();
		String c = "process@test";
		// Each line is split at its first space into bizCode and text before it is queued.
		for (String line : new String[] {"cost spend abc", "list x"}) {
			InstanceMessage msg = new InstanceMessage("robot@test", c, line.substring(line.indexOf(' ') + 1));
			msg.setBizCode(line.substring(0, line.indexOf(' ')));
			Queue.pushRequest(msg);
		}
		// The bad number becomes the DIGIT_ERROR answer, and the null entry and the null-text
		// answer produce nothing. The timeout stops a blocked popResponse from hanging the test.
		assertEquals("[" + RequestProcess.DIGIT_ERROR + ", 一, 二]",
				assertTimeoutPreemptively(Duration.ofSeconds(10), () -> pushed(c, 3)).toString());
	}

	private static InstanceMessage answer(InstanceMessage msg, String text) {
		// Cloning keeps the request's contact, so pushed() picks up these answers.
		InstanceMessage answer = (InstanceMessage) msg.clone();
		answer.setText(text);
		return answer;
	}

	// TimerNotifyTask sleeps 30 s between its passes: wake it there
	private static void interrupt(Thread run) throws InterruptedException {
		// The thread is interrupted only while it sleeps between passes; an interrupt during a
		// pass would land somewhere else.
		while (run.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		run.interrupt();
	}

	private static List<String> pushed(String contact, int count) throws InterruptedException {
		List<String> texts = new ArrayList<String>();
		while (texts.size() < count) {
			// This blocks until a response is queued. Responses for other contacts are dropped, so
			// stale ones from earlier tests are skipped.
			InstanceMessage msg = (InstanceMessage) Queue.popResponse();
			if (contact.equals(msg.getContact())) {
				texts.add(msg.getText());
			}
		}
		return texts;
	}

	private static List<String> lines(String text) {
		List<String> lines = new ArrayList<String>();
		// Both CRLF and LF are split on, and empty lines, such as those after a trailing newline,
		// are dropped.
		for (String line : text.split("\r?\n")) {
			if (line.length() > 0) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static String error(String contact, String bizCode, String text) {
		// The handle must throw IllegalArgumentException, or a subclass of it, and its message is
		// returned for comparison.
		return assertThrows(IllegalArgumentException.class, () -> ask(contact, bizCode, text)).getMessage();
	}

	private static List<String> ask(String contact, String bizCode, String text) throws Throwable {
		List<String> texts = new ArrayList<String>();
		// The texts come back in the order the handle gave its answers.
		for (InstanceMessage answer : Recorder.ask(contact, bizCode, text).answers) {
			texts.add(answer.getText());
		}
		return texts;
	}
}
