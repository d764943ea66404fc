package net.sf.meltalor.service.management.impl;

import static net.sf.meltalor.service.management.impl.Recorder.ask;
import static net.sf.meltalor.service.management.impl.Recorder.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;

import org.junit.jupiter.api.Test;

/**
 * What a contact types, parsed by CommandHandle into a bizCode and a command from the command tree.
 */
public class CommandHandleTest {

	/**
	 * A negative commandId skips the id check, for lines that fall through to chat and carry no
	 * command of their own.
	 */
	private static void assertRoute(InstanceMessage msg, String bizCode, int commandId, String text) {
		assertEquals(bizCode, msg.getBizCode());
		if (commandId >= 0) {
			assertEquals(commandId, msg.getCommandId());
		}
		assertEquals(text, msg.getText());
	}

	@Test
	public void treeWalkWithStates() throws Throwable {
		// Each test talks as its own contact, so the state one test leaves behind never reaches
		// another.
		String c = "tree@test";
		assertRoute(command(c, "?"), "help", 0, "?");
		InstanceMessage joke = command(c, "joke");
		assertRoute(joke, "help", 10, "joke");
		// The name is the path of menu names from the root, joined by "/".
		assertEquals("主菜单/笑话", joke.getName());
		// in the joke state the command word may be left out
		assertRoute(command(c, "list"), "joke", 1001, "list");
		assertRoute(command(c, "type lx"), "joke", 1002, "type lx");
		// a first-level command from inside another state
		assertRoute(command(c, "iq list"), "iq", 1101, "list");
		// A line that matches no command goes to chat_chinese without leaving the menu, so ".."
		// below still climbs from there to the main menu, help 0.
		assertRoute(command(c, "..."), "chat_chinese", -1, "...");
		assertRoute(command(c, ".."), "help", 0, "..");
		// From the main menu the first-level word is stripped and the rest is handed on: "joke
		// list 2" becomes "list 2".
		assertRoute(command(c, "joke list 2"), "joke", 1001, "list 2");
		assertRoute(command(c, "help"), "help", 0, "help");
		// stateful games keep every line until quit
		command(c, "guess start");
		// After "guess start" every line goes to command 20 unchanged, digits included.
		assertRoute(command(c, "1234"), "guess", 20, "1234");
		// the command word typed again inside its state is not handed on twice
		assertRoute(command(c, "guess 5630"), "guess", 20, "5630");
		assertRoute(command(c, "quit"), "guess", 20, "quit");
		// Once quit, "list" no longer resolves inside any state and falls through to chat.
		assertRoute(command(c, "list"), "chat_chinese", -1, "list");
		// a free-text state keeps what follows, and a first-level command leaves it
		assertRoute(command(c, "train"), "train", 30, "");
		assertRoute(command(c, "k181"), "train", 30, "k181");
		assertRoute(command(c, "train 上海 北京"), "train", 30, "上海 北京");
		assertRoute(command(c, "weather 上海"), "weather", 31, "上海");
		// a menu entered from inside another menu becomes the state
		command(c, "joke");
		command(c, "iq");
		assertRoute(command(c, "list"), "iq", 1101, "list");
	}

	@Test
	public void quitBracketsAndFullWidth() throws Throwable {
		String c = "quit@test";
		command(c, "novel");
		// "q" inside the novel state is answered directly, so the message comes back marked as no
		// request.
		InstanceMessage quit = command(c, "q");
		assertFalse(quit.isRequest());
		assertTrue(quit.getText().startsWith("[小说已退出]\r\n您已回到主菜单"), quit.getText());

		// ask rather than command, because the bracket hint is an answer while the routed line
		// sits in parsed.
		Recorder bracket = ask(c, "command", "[joke list]");
		assertEquals("下次您不需要输入方括号|", bracket.texts());
		assertRoute(bracket.parsed.get(0), "joke", 1001, "list");
		// Full-width letters, digits and the ideographic space are folded to ASCII before parsing,
		// so this routes like "joke list 3".
		assertRoute(command(c, "ｊｏｋｅ　ｌｉｓｔ　３"), "joke", 1001, "list 3");
	}

	@Test
	public void privateAliases() throws Throwable {
		String c = "alias@test";
		InstanceMessage add = command(c, "alias add l joke list");
		assertRoute(add, "alias", 201, "add l joke list");
		// command only routes; asking the alias bizCode with the routed text is what stores the
		// alias.
		assertEquals("您的设置已成功!|", ask(c, add.getBizCode(), add.getText()).texts());
		// The alias expands in place and the words after it stay: "l 3" becomes "joke list 3".
		assertRoute(command(c, "l 3"), "joke", 1001, "list 3");
		// another contact's alias is not ours
		assertRoute(command("other@test", "l"), "chat_chinese", -1, "l");
		// One line per alias, as "code --> expansion" followed by CRLF.
		assertEquals("l --> joke list\r\n|", ask(c, "alias", "list").texts());

		assertEquals("您已成功删除别名:l|", ask(c, "alias", "del l").texts());
		// A second delete of the same alias is answered, not thrown.
		assertEquals("您要删除的别名[l]不存在!|", ask(c, "alias", "del l").texts());
		assertEquals("chat_chinese", command(c, "l").getBizCode());
	}

	@Test
	public void sentencesByPattern() throws Throwable {
		String c = "pattern@test";
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// The date part is yyyyMMdd and the time HHmm, so 9点40分 tomorrow gives "add yyyyMMdd0940 o
		// 开会".
		String day = new SimpleDateFormat("yyyyMMdd").format(tomorrow.getTime());
		assertRoute(command(c, "明天9点40分提醒我开会"), "timer", 3401, "add " + day + "0940 o 开会");
		// no hour: midnight, also in the afternoon; a day number of tens and units
		assertRoute(command(c, "明天提醒我开会"), "timer", 3401, "add " + day + "0000 o 开会");
		String month = new SimpleDateFormat("yyyyMM").format(Calendar.getInstance().getTime());
		// The day number goes into the current month, and 下午 adds 12 to the hour: 3 + 12 = 15,
		// giving "231500".
		assertRoute(command(c, "二十三号下午三点提醒我交电费"), "timer", 3401, "add " + month + "231500 o 交电费");
		// help of a command: the command itself
		assertRoute(command(c, "help joke"), "joke", 10, "");
		assertRoute(command(c, "添加600212到自选股"), "stock", 4604, "add 600212");
		assertRoute(command(c, "今天天气怎么样"), "chat_chinese", -1, "今天天气怎么样");
		// a command with no alias code that shares its parent's bizCode hands on its own code
		TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
		// Command 9001 has no alias code and a NULL bizCode, so it routes under its parent's
		// bizCode zz.
		sqlDao.updateBySQLText("INSERT INTO T_COMMAND (COMMANDID, PARENTID, CODE, ALIASCODE, BIZCODE, SEND2BIZ) VALUES (90, 0, 'zz', 'zz', 'zz', '0'), (9001, 90, 'go', NULL, NULL, '1')", null);
		sqlDao.updateBySQLText("INSERT INTO T_PATTERNCOMMAND (PATTERNID, COMMANDID, REGEXP, PRIORITY) VALUES (90, 9001, '出发吧', 0)", null);
		// The new rows are seen only after db reloads the cached command tree and patterns.
		ask("admin@test", "db", "");
		assertRoute(command(c, "出发吧"), "zz", 9001, "go");
	}

	@Test
	public void forbiddenContactGetsNothing() throws Throwable {
		TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
		sqlDao.updateBySQLText("INSERT INTO T_FORBIDDEN_EMAIL VALUES ('forbidden@test')", null);
		// db reloads the cached list
		assertEquals("数据字典已经重新装载|", ask("admin@test", "db", "").texts());
		Recorder recorder = ask("forbidden@test", "command", "joke list");
		// A forbidden contact gets neither an answer nor a routed message.
		assertTrue(recorder.answers.isEmpty());
		assertTrue(recorder.parsed.isEmpty());
	}
}
