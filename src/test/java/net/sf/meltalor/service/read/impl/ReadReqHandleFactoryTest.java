/*
 * Drives ReadReqHandleFactory directly, with a local Recorder that keeps only the texts of the
 * answers. The rows are inserted once before all tests, partly through the same named SQL the
 * downloaders use and partly with fixed ids for novels and pages. Each test uses its own contact,
 * because the handlers keep state per contact: the chosen joke or test type, the open novel and
 * page, bookmarks, and the last search. Expected values therefore depend on both the seeded rows
 * and the earlier calls within the same test.
 */
package net.sf.meltalor.service.read.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The read jobs as the service joins them: bizCode joke/iq/novel, the text after the bizCode word.
 */
public class ReadReqHandleFactoryTest {

	private static final String ADD_NOVEL = "INSERT INTO T_NOVEL(NOVELID,TITLE,AUTHOR,INTRODUCTION,NOVELTYPE) VALUES(?,?,?,?,?)";

	private static final String ADD_PAGE = "INSERT INTO T_NOVELPAGE(NOVELPAGEID,NOVELID,NOVELCHAPTERID,CONTENT,RANK) VALUES(?,?,?,?,?)";

	private static TiSqlDao sqlDao;

	private static ReadReqHandleFactory factory;

	/**
	 * Shared by all tests; the fixed ids in this method are the ones the expected texts refer to,
	 * such as n101 and n201.
	 */
	@BeforeAll
	public static void rows() {
		sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
		factory = new ReadReqHandleFactory();
		// through the downloaders' SQL
		sqlDao.updateBySQLName("ADD_JOKE", new Object[] {"冷一", "冷笑话", "冷的笑话一"});
		sqlDao.updateBySQLName("ADD_JOKE", new Object[] {"冷二", "冷笑话", "冷的笑话二"});
		sqlDao.updateBySQLName("ADD_JOKE", new Object[] {null, "短信", "短信笑话"});
		// A joke with no type, which only the all-types setting can return.
		sqlDao.updateBySQLName("ADD_JOKE", new Object[] {"无类", null, "没有类型的笑话"});
		sqlDao.updateBySQLName("ADD_IQ", new Object[] {"智力题一", "答案一"});
		sqlDao.updateBySQLName("ADD_IQ", new Object[] {"智力题二", "答案二"});
		// ADD_XINLI takes question, answer and type; it creates the only question of type xl.
		sqlDao.updateBySQLName("ADD_XINLI", new Object[] {"心理测试一", "A:好", "心理测试"});
		// Novels 101 and 102 share a title, so opening by that title is ambiguous and they can
		// only be opened by id.
		sqlDao.updateBySQLText(ADD_NOVEL, new Object[] {101, "红楼梦", "曹雪芹", "", "古典"});
		sqlDao.updateBySQLText(ADD_NOVEL, new Object[] {102, "红楼梦", "高鹗", "", "古典"});
		sqlDao.updateBySQLText(ADD_NOVEL, new Object[] {103, "西游记", "吴承恩", "", "神话"});
		for (int i = 1; i <= 5; i++) {
			// Novel 101 has pages with RANK 1 to 5; the paging checks move within this range.
			sqlDao.updateBySQLText(ADD_PAGE, new Object[] {1000 + i, 101, 1, "红楼内容" + i, i});
		}
		sqlDao.updateBySQLText(ADD_PAGE, new Object[] {1021, 102, 2, "续书内容", 1});
		sqlDao.updateBySQLText(ADD_PAGE, new Object[] {1031, 103, 3, "西游内容", 1});
		// Twelve novels with the same author and type, enough to fill more than one search page of
		// ten.
		for (int i = 1; i <= 12; i++) {
			sqlDao.updateBySQLText(ADD_NOVEL, new Object[] {200 + i, "丛书" + i, "某人", "", "武侠"});
		}
		// novel 103 is the most bookmarked
		for (int i = 1; i <= 3; i++) {
			// Three bookmarks on page 1031 make novel 103 the most bookmarked, so it comes first
			// in top.
			sqlDao.updateBySQLName("ADD_BOOKMARK", new Object[] {"top" + i + "@test", 1, 1031});
		}
	}

	@Test
	public void jokeListAndType() throws Throwable {
		String c = "joke@test";
		// With no count, list gives one joke and list n gives n; list 9 still gives only 5.
		assertEquals(1, ask(c, "joke", "list").size());
		assertEquals(3, ask(c, "joke", "list 3").size());
		assertEquals(5, ask(c, "joke", "list 9").size());
		assertTrue(ask(c, "joke", "type").contains("冷笑话  joke type lx"));

		// After type lx, every joke comes from that type, and all of those have titles starting
		// with the same character.
		assertEquals("[您的设置已经生效]", ask(c, "joke", "type lx").toString());
		for (String joke : ask(c, "joke", "list 5")) {
			assertTrue(joke.startsWith("[冷"), joke);
		}
		// Type codes are case-sensitive, so LX is rejected.
		assertEquals("[您设置的笑话类型不存在.\r\n请输入joke type查看所有笑话类型]", ask(c, "joke", "type LX").toString());
		// a type without jokes answers nothing
		ask(c, "joke", "type cr");
		assertEquals(0, ask(c, "joke", "list").size());

		// back to all types: every joke, typed or not, can come
		ask(c, "joke", "type a");
		Set<String> seen = new HashSet<String>();
		// Draws are random; 40 rounds of 5 are expected to reach all four jokes, typed and
		// untyped, with and without a title.
		for (int i = 0; i < 40; i++) {
			seen.addAll(ask(c, "joke", "list 5"));
		}
		assertEquals(4, seen.size());
		assertTrue(seen.contains("短信笑话"));
		assertTrue(seen.contains("[无类]\r\n没有类型的笑话"));
	}

	@Test
	public void iqListGivesThePreviousAnswerFirst() throws Throwable {
		String c = "iq@test";
		List<String> first = ask(c, "iq", "list");
		assertEquals(1, first.size());
		// The first list gives only a question; the second gives the previous question's answer
		// first, then a new question.
		String question = first.get(0);
		assertTrue(question.startsWith("[题目]:\r\n"), question);
		List<String> second = ask(c, "iq", "list");
		assertEquals(2, second.size());
		Map<String, String> answers = Map.of("智力题一", "答案一", "智力题二", "答案二", "心理测试一", "A:好");
		// The question prefix [题目]: plus CRLF is 7 characters, so substring(7) is the bare
		// question used to look up its answer.
		assertEquals("[答案]:\r\n" + answers.get(question.substring(7)), second.get(0));

		assertTrue(ask(c, "iq", "type").contains("心理测试  iq type xl"));
		ask(c, "iq", "type xl");
		// xl has one question, so the new question, at index 1 after the previous answer, is
		// known.
		assertEquals("[题目]:\r\n心理测试一", ask(c, "iq", "list").get(1));
		assertEquals("[您设置的测试类型不存在.\r\n请输入iq type查看所有测试类型]", ask(c, "iq", "type zz").toString());
		// xhy is accepted as a type but has no rows, so list throws with the not-found message.
		ask(c, "iq", "type xhy");
		assertEquals("对不起,系统没有找到相关记录",
				assertThrows(IllegalArgumentException.class, () -> ask(c, "iq", "list")).getMessage());
	}

	@Test
	public void novelOpensByIdOrTitleAndPages() throws Throwable {
		String c = "page@test";
		// n plus an id opens a novel; each page is wrapped in its page number before and after.
		assertEquals("[第[1]页\r\n红楼内容1\r\n第[1]页]", ask(c, "novel", "list n101").toString());
		assertEquals("[第[2]页\r\n红楼内容2\r\n第[2]页]", ask(c, "novel", "next").toString());
		// next 3 from page 2 lands on page 5.
		assertEquals("[第[5]页\r\n红楼内容5\r\n第[5]页]", ask(c, "novel", "next 3").toString());
		// next past the last page answers out of range and stays on page 5, which is why pre then
		// gives page 4.
		assertEquals("[页码超出范围]", ask(c, "novel", "next").toString());
		assertEquals("[第[4]页\r\n红楼内容4\r\n第[4]页]", ask(c, "novel", "pre").toString());
		// Going back past the first page throws instead of answering.
		assertThrows(IllegalArgumentException.class, () -> ask(c, "novel", "pre 9"));

		assertEquals("[第[1]页\r\n西游内容\r\n第[1]页]", ask(c, "novel", "list 西游记").toString());
		// A bare number opens novel 102 here, while list 1 further down opens bookmark 1.
		assertEquals("[第[1]页\r\n续书内容\r\n第[1]页]", ask(c, "novel", "list 102").toString());
		assertEquals("[您输入的小说名称不只一本,请使用编号阅读小说]", ask(c, "novel", "list 红楼梦").toString());
		assertEquals("[您输入的小说名称不存在]", ask(c, "novel", "list 金瓶梅").toString());
		assertEquals("[您输入的小说编号不存在]", ask(c, "novel", "list n999").toString());
		// a title that starts with n or b
		assertEquals("[您输入的小说名称不存在]", ask(c, "novel", "list nana").toString());
		assertEquals("[您输入的小说名称不存在]", ask(c, "novel", "list bambi").toString());

		String none = "nopage@test";
		// A contact with no open novel gets the same answer for next, pre and set.
		assertEquals("[您现在并没有看小说]", ask(none, "novel", "next").toString());
		assertEquals("[您现在并没有看小说]", ask(none, "novel", "pre").toString());
		assertEquals("[您现在并没有看小说]", ask(none, "novel", "set 1").toString());
	}

	@Test
	public void bookmarkKeepsThePage() throws Throwable {
		String c = "mark@test";
		ask(c, "novel", "list n101");
		ask(c, "novel", "next");
		assertEquals("[您设置的书签已经成功]", ask(c, "novel", "set 1").toString());
		ask(c, "novel", "next 2");
		// The second set 1 overwrites the first: page 2 plus 2 is page 4.
		assertEquals("[您设置的书签已经成功]", ask(c, "novel", "set 1").toString());
		// Reopening at page 1 shows that list b1 really jumps back to the bookmarked page 4.
		ask(c, "novel", "list n101");
		assertEquals("[第[4]页\r\n红楼内容4\r\n第[4]页]", ask(c, "novel", "list b1").toString());
		assertEquals("[第[5]页\r\n红楼内容5\r\n第[5]页]", ask(c, "novel", "next").toString());
		assertEquals("[第[4]页\r\n红楼内容4\r\n第[4]页]", ask(c, "novel", "list 1").toString());

		// Bookmark slots run from 1 to 5.
		assertEquals("[您最多能拥有5个书签]", ask(c, "novel", "set 6").toString());
		assertEquals("[您最多能拥有5个书签]", ask(c, "novel", "set 0").toString());
		// Slot 2 is in range but was never set.
		assertEquals("[请确认您设置了正确的书签]", ask(c, "novel", "list b2").toString());
		assertEquals("[您指定的书鉴超出了最大值]", ask(c, "novel", "list b6").toString());
	}

	@Test
	public void searchPagesOfTen() throws Throwable {
		String c = "search@test";
		// Ten results plus a hint line for the next page make 11 lines.
		List<String> page1 = lines(ask(c, "novel", "search 丛书").get(0));
		assertEquals(11, page1.size());
		assertEquals("《丛书1》 某人 [武侠]  novel list n201", page1.get(0));
		assertEquals("输入search n查看下一页的结果", page1.get(10));
		// Page two holds novels 211 and 212, so results are ordered by id, not by title, which
		// would put 丛书10 among the first ten.
		assertEquals("[《丛书11》 某人 [武侠]  novel list n211, 《丛书12》 某人 [武侠]  novel list n212]",
				lines(ask(c, "novel", "search n").get(0)).toString());
		// search p returns exactly the first page again.
		assertEquals(page1, lines(ask(c, "novel", "search p").get(0)));

		assertEquals("[《西游记》 吴承恩 [神话]  novel list n103]", lines(ask(c, "novel", "search title 西游").get(0)).toString());
		assertEquals("[《红楼梦》 曹雪芹 [古典]  novel list n101]", lines(ask(c, "novel", "search author 曹").get(0)).toString());
		assertEquals(11, lines(ask(c, "novel", "search type 武侠").get(0)).size());
		// A bare search also matches the type: 古典 finds novels 101 and 102, with no hint line.
		assertEquals(2, lines(ask(c, "novel", "search 古典").get(0)).size());
		// A search with no results throws instead of answering.
		assertEquals("未找到你需要的小说",
				assertThrows(IllegalArgumentException.class, () -> ask(c, "novel", "search 金瓶梅")).getMessage());
		// search n without an earlier search answers with text instead of throwing.
		assertEquals("[您并没有执行过查询]", ask("nosearch@test", "novel", "search n").toString());
	}

	@Test
	public void novelTypesAndTop() throws Throwable {
		// Each type appears once, though 古典 has two novels and 武侠 twelve.
		assertEquals("古典\r\n武侠\r\n神话\r\n", ask("type@test", "novel", "type").get(0));
		List<String> top = lines(ask("top@test", "novel", "top").get(0));
		// top lists ten novels, with the three-bookmark novel first.
		assertEquals(10, top.size());
		assertEquals("《西游记》 吴承恩 [神话]  novel list n103", top.get(0));
	}

	/**
	 * Splits on CRLF and drops empty pieces, so a trailing line break does not add an empty entry.
	 */
	private static List<String> lines(String text) {
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\r\n")) {
			if (line.length() > 0) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Exceptions from handle reach the caller, which the assertThrows checks depend on.
	 */
	private static List<String> ask(String contact, String bizCode, String text) throws Throwable {
		InstanceMessage msg = new InstanceMessage("robot@test", contact, text);
		msg.setBizCode(bizCode);
		Recorder callback = new Recorder();
		factory.createRequestHandle(msg).handle(msg, callback);
		return callback.texts;
	}

	/**
	 * Keeps only success texts; failures and messages handed back through parse are ignored.
	 */
	private static class Recorder implements ResponseCallback {

		private List<String> texts = new ArrayList<String>();

		public void success(RobotMessage message) {
			texts.add(((InstanceMessage) message).getText());
		}

		public void success(List<? extends RobotMessage> messages) {
			for (RobotMessage message : messages) {
				success(message);
			}
		}

		public void failure(Throwable t) {
		}

		public void parse(RobotMessage message) {
		}
	}
}
