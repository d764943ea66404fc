/*
 * Drives the unicom and sms biz codes through Recorder.ask against one shared database. Each test
 * checks the reply text and also the rows left in T_SMS_LOG, T_SMS_SCHEDULE and the contact
 * profile. start() seeds bindings, a friend link, accounts and a package period once for the whole
 * class. Each test then works with contact addresses no other test uses, so log counts and
 * balances from one test do not leak into another. Some refusals come as IllegalArgumentException
 * messages, read through error(); others come back as ordinary reply text and are matched by
 * prefix.
 */
package net.sf.meltalor.service.tool.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.tool.impl.process.SmsScheduleTask;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * unicom and sms through the tool service, the Unicom gateways on the web stand-in, and the SMS schedule.
 */
public class UnicomSmsTest {

	/**
	 * Reply for a sent message; ok() puts the called number in place of MOBILE, and the trailing |
	 * matches how the expected texts() strings end each answer.
	 */
	private static final String OK = "您给 MOBILE 的短信已经发送成功\r\n|";

	private static TiSqlDao sqlDao;

	@BeforeAll
	public static void start() throws Exception {
		Recorder.web();
		Recorder.factory();
		// The later asks are expected to see the rows seeded through this DAO, so it is fetched
		// before any insert.
		sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
		// bound Unicom numbers; the gateway stand-in has pages for 13012345678
		bind("unicom@sms", "13012345678");
		// 13112345678 is the only number bound here without gateway pages, which is what makes
		// unicom() get the gateway's own refusal for nopage@sms.
		bind("nopage@sms", "13112345678");
		bind("free@sms", "13012345678");
		bind("paid@sms", "13012345678");
		bind("period@sms", "13012345678");
		sql("INSERT INTO T_FRIEND (FRIENDEMAIL, CONTACTEMAIL) VALUES ('friend@sms', 'free@sms')");
		// paid@sms starts at 10; smsSend sees the balance go 10 → 5 → 0 over two paid messages,
		// and a third is refused.
		sql("INSERT INTO T_ACCOUNT (CONTACTEMAIL, AMOUNT) VALUES (?, 10)", "paid@sms");
		// unbound@sms has money but no T_UNICOM_BIND row, so its refusal in smsSend comes from the
		// missing binding, not from the balance.
		sql("INSERT INTO T_ACCOUNT (CONTACTEMAIL, AMOUNT) VALUES (?, 10)", "unbound@sms");
		// The period runs from a day before the insert to the insert time; smsSend expects
		// period@sms's message to be logged with TYPE M.
		sql("INSERT INTO T_SMS_PERIOD VALUES ('period@sms', 'MOBILE', SYSDATE-1, SYSDATE)");
	}

	/**
	 * Several contacts share 13012345678, so the test assumes no uniqueness on USER_TEL.
	 */
	private static void bind(String contact, String tel) {
		sql("INSERT INTO T_UNICOM_BIND (CONTACTEMAIL, USER_TEL) VALUES (?, ?)", contact, tel);
	}

	/**
	 * Varargs let statements without placeholders pass an empty array.
	 */
	private static void sql(String text, Object... args) {
		sqlDao.updateBySQLText(text, args);
	}

	private static String ok(String mobile) {
		return OK.replace("MOBILE", mobile);
	}

	/**
	 * Fails the test if the call returns normally or throws any other exception type.
	 */
	private static String error(String contact, String bizCode, String text) {
		return assertThrows(IllegalArgumentException.class, () -> Recorder.ask(contact, bizCode, text)).getMessage();
	}

	@Test
	public void unicom() throws Throwable {
		String c = "unicom@sms";
		// Each fifteen-digit text is a query code for the bound number; the expected reply depends
		// only on that code and that number.
		assertEquals("实时话费:36.50\r\n余额:63.50\r\n|", Recorder.ask(c, "unicom", "100001000300001").texts());
		assertEquals("1.月租费:20.00|2.本地通话费:12.30|3.短信费:4.20|",
				Recorder.ask(c, "unicom", "100001000300002").texts());
		assertTrue(Recorder.ask(c, "unicom", "100001000400001").texts()
				.startsWith("可用截至时间:2010-12-31\r\n可用积分:1200\r\n例行累计积分:1500\r\n"));
		assertEquals("1.服务名称:来电显示 [开通日期:2008-05-01]|2.服务名称:彩铃 [开通日期:2009-01-15]|",
				Recorder.ask(c, "unicom", "100001000200002").texts());
		// nobody@sms has no T_UNICOM_BIND row.
		assertEquals("您还没有绑定联通手机号", error("nobody@sms", "unicom", "100001000300001"));
		// the gateway's own refusal
		assertEquals("没有查到该号码的业务信息", error("nopage@sms", "unicom", "100001000300001"));
	}

	@Test
	public void smsHelpAndSettings() throws Throwable {
		String c = "set@sms";
		// An empty sms text gives three answers; the second is a link with inner type 1, the third
		// the balance with inner type 0.
		Recorder r = Recorder.ask(c, "sms", "");
		assertEquals(3, r.answers.size());
		assertEquals("http://sms.robot-host.example/sms.jsp?account=set@sms;短信;1", r.answers.get(1).getText());
		assertEquals(1, r.answers.get(1).getInnerType());
		assertEquals("您当前积分: 0\r\n您当前余额: 0", r.answers.get(2).getText());
		assertEquals(0, r.answers.get(2).getInnerType());

		// A digit string after set becomes the mobile and the reply also shows the balance.
		assertEquals("您成功设置手机号码|您当前积分: 0\r\n您当前余额: 0|", Recorder.ask(c, "sms", "set 13012345678").texts());
		Recorder.ask(c, "sms", "set 13512345678");
		Recorder.ask(c, "sms", "set 张三");
		// The profile keeps the later number 13512345678, and setting a name afterwards did not
		// clear it.
		List<Map> profile = sqlDao.qryBySQLName("QRY_CONTACT_PROFILE", new Object[] {c});
		assertEquals("13512345678", profile.get(0).get("MOBILE"));
		assertEquals("张三", profile.get(0).get("NAME"));
	}

	@Test
	public void smsSend() throws Throwable {
		// Unicom number with a point: free gateway, type F, the point used
		String c = "free@sms";
		// Setting a name first is what makes the logged CONTENT carry the sender's name after the
		// text.
		Recorder.ask(c, "sms", "set 李四");
		assertEquals(ok("13012345678") + "您当前积分: 0\r\n您当前余额: 0|", Recorder.ask(c, "sms", "13012345678 你好").texts());
		List<Map> log = sqlDao.qryBySQLText("SELECT * FROM T_SMS_LOG WHERE CONTACTEMAIL=?", new Object[] {c});
		assertEquals("你好(李四通过贝贝发送)", log.get(0).get("CONTENT"));
		assertEquals("F", log.get(0).get("TYPE"));
		assertEquals("UNICOM", log.get(0).get("PROVIDER"));
		// no point left, no account
		assertTrue(Recorder.ask(c, "sms", "13012345678 再见").texts().startsWith("您现在的积分为0,不能给13012345678发免费短信"));

		// another operator, paid from the account, sent as the bound number; by name through the address book
		c = "paid@sms";
		// Not a Unicom number, so the account pays: 10 becomes 5.
		assertEquals(ok("13912345678") + "您当前积分: 0\r\n您当前余额: 5|", Recorder.ask(c, "sms", "13912345678 你好").texts());
		sqlDao.updateBySQLName("ADD_ADDRESS", new Object[] {c, "王五", "13112345678"});
		// The name is resolved through the address book row just added; 5 becomes 0.
		assertEquals(ok("13112345678") + "您当前积分: 0\r\n您当前余额: 0|", Recorder.ask(c, "sms", "王五 你好").texts());
		// The balance is now 0 and no point is left, so this send is refused in the reply text.
		assertTrue(Recorder.ask(c, "sms", "13912345678 你好").texts().startsWith("您不能给13912345678(移动和电信手机)发送免费短信"));
		assertEquals("您没有输入接收方的手机号(手机号   短信内容)", error(c, "sms", "你好"));
		assertEquals("您没有输入短信内容(手机号   短信内容)", error(c, "sms", "13912345678"));

		// another operator needs a bound Unicom number
		assertTrue(Recorder.ask("unbound@sms", "sms", "13912345678 你好").texts().startsWith("您还没有绑定联通手机号"));
		// a monthly package
		assertTrue(Recorder.ask("period@sms", "sms", "13912345678 你好").texts().startsWith(ok("13912345678")));
		// No placeholders, so null is passed for the arguments.
		log = sqlDao.qryBySQLText("SELECT TYPE FROM T_SMS_LOG WHERE CONTACTEMAIL='period@sms'", null);
		assertEquals("M", log.get(0).get("TYPE"));
	}

	@Test
	public void checkSmsRefusals() throws Throwable {
		String c = "limit@sms";
		// Ten earlier successful sends put limit@sms at the daily cap, so the next send is
		// refused.
		for (int i = 0; i < 10; i++) {
			sql("INSERT INTO T_SMS_LOG (CONTACTEMAIL, CALLED, SUCCESS) VALUES (?, '13012345678', 1)", c);
		}
		assertTrue(Recorder.ask(c, "sms", "13012345678 你好").texts().startsWith("您今天发送短信的数量已经超过限制,请明天再发"));
		c = "forbid@sms";
		sql("INSERT INTO T_ACCOUNT (CONTACTEMAIL, AMOUNT) VALUES (?, 10)", c);
		// A T_SMS_PRIVILEGE row naming MOBILE blocks that kind of number even though the account
		// has money; the refusal is still logged, with SUCCESS 0 and the same text.
		sql("INSERT INTO T_SMS_PRIVILEGE VALUES (?, 'MOBILE')", c);
		assertTrue(Recorder.ask(c, "sms", "13912345678 你好").texts().startsWith("您的帐户不能发送MOBILE的手机号"));
		List<Map> log = sqlDao.qryBySQLText("SELECT * FROM T_SMS_LOG WHERE CONTACTEMAIL=?", new Object[] {c});
		assertEquals(0, ((Number) log.get(0).get("SUCCESS")).intValue());
		assertEquals("您的帐户不能发送MOBILE的手机号", log.get(0).get("FAILUREREASON"));
	}

	@Test
	public void schedule() throws Throwable {
		// CALLEDS holds three numbers in brackets, separated by a comma and by a CRLF, so both
		// separators must split.
		sql("INSERT INTO T_SMS_SCHEDULE (CONTACTEMAIL, CALLEDS, CONTENT) VALUES ('group@sms', ?, '开会')",
				"[13012345678,13112345678\r\n13912345678]");
		SmsScheduleTask task = new SmsScheduleTask();
		task.setSqlDao(sqlDao);
		// sendTask must consume the schedule row and log one row per number. Ordered by CALLED:
		// 13012345678, then 13112345678 (SUCCESS 1), then 13912345678, which is not a Unicom
		// number and fails with the group-send reason.
		task.sendTask();
		assertEquals(0, sqlDao.qryBySQLText("SELECT * FROM T_SMS_SCHEDULE", null).size());
		List<Map> log = sqlDao.qryBySQLText("SELECT CALLED, SUCCESS, FAILUREREASON FROM T_SMS_LOG"
				+ " WHERE CONTACTEMAIL='group@sms' ORDER BY CALLED", null);
		assertEquals(3, log.size());
		assertEquals("13012345678", log.get(0).get("CALLED"));
		assertEquals(1, ((Number) log.get(1).get("SUCCESS")).intValue());
		assertEquals("非联通手机不支持群发", log.get(2).get("FAILUREREASON"));
	}
}
