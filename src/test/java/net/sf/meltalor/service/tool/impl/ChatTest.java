/*
 * Tests drive the Chinese, English and chat_unicom chat handles through Recorder.ask and compare
 * the joined answer texts, each followed by "|", with fixed strings. A shared TiSqlDao from the
 * Spring context reads and writes the chat tables directly, either to check stored questions or to
 * switch the CHAT_TYPE property. web() must run first, because it points the JVM's HTTP proxy at a
 * local page server before any handle makes an HTTP request. Each test uses its own contact
 * address, so the per-contact state one test leaves (names, taught answers, stored questions)
 * cannot change another test's answers.
 */
package net.sf.meltalor.service.tool.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.sf.meltalor.service.tool.download.Answer;
import net.sf.meltalor.service.tool.download.ChatManage;
import net.sf.meltalor.service.tool.download.Question;
import net.sf.meltalor.service.tool.impl.process.chat.AskBaidu;
import net.sf.meltalor.service.tool.impl.process.chat.ChatInChinese;
import net.sf.meltalor.service.tool.impl.process.chat.ChatInEnglish;
import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Chinese chat and its chain, learning, Baidu answers, English chat, unicom chat, the chat-corpus queries and writes,
 * on the rows that 04_tool.sql ships.
 */
public class ChatTest {

	/**
	 * This is the reply expected when nothing matches. texts() appends "|" after every answer, so
	 * a lone unknown reply compares as UNKNOWN + "|".
	 */
	private static final String UNKNOWN = "这个问题我还不会回答,换个话题吧。";

	/**
	 * The expected web answer, made of a prefix and the answer text. The same prefix is passed
	 * straight to AskBaidu.ask at the end of baiduAnswerIsLearnedAndFiltered.
	 */
	private static final String TIP = "百度知道的答案:\r\n如来佛就是佛教的创始人释迦牟尼,“如来”是佛的称号。";

	private static TiSqlDao sqlDao;

	@BeforeAll
	public static void web() throws Exception {
		// Recorder.web starts the server only once per JVM, so other test classes can call it
		// again without harm.
		Recorder.web();
		sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	}

	/**
	 * Returns "" when the handle gives no answer, and "a|b|" when it gives two.
	 */
	private static String chat(String contact, String text) throws Throwable {
		return Recorder.ask(contact, "chat_chinese", text).texts();
	}

	@Test
	public void eachStepOfTheChain() throws Throwable {
		String c = "chain@chat.test";
		// Each input below reaches a different step of the chain, and the expected text shows
		// which step answered.
		assertEquals("查询话费:编辑短信CXHF发送到10010。|", chat(c, "怎么查话费"));
		assertEquals("你好,我是贝贝!|", chat(c, "你好"));
		assertEquals("你好,小明!|", chat(c, "我叫小明"));
		assertEquals("Hi! I am Beibei.|", chat(c, "hello"));
		// Only the first answer is checked, by its text and its callback value, instead of going
		// through texts().
		Recorder r = Recorder.ask(c, "chat_chinese", "讲个笑话");
		assertEquals("joke list", r.answers.get(0).getText());
		assertEquals(4, r.answers.get(0).getCallback());
		assertEquals("我也喜欢苹果|", chat(c, "我喜欢苹果"));
		assertEquals("猫是很可爱的动物,你家里养猫吗?|", chat(c, "猫"));
		assertEquals(UNKNOWN + "|", chat(c, "月亮上有水吗"));
		// The unanswered question must be stored exactly once under this contact.
		assertEquals(1, sqlDao.qryBySQLText("SELECT 1 FROM T_CHATQUESTION WHERE CONTENT='月亮上有水吗' AND CONTACTEMAIL=?",
				new Object[] { c }).size());
		// Text that starts with the auto-reply marker gets no answer at all, so texts() is empty.
		assertEquals("", chat(c, "[自动答复]我现在不在"));
		// This question is 41 characters long (four runs of ten, plus one), and the handle replies
		// with its too-long message.
		assertTrue(chat(c, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一").startsWith("你问题内容过长"));
	}

	@Test
	public void baiduAnswerIsLearnedAndFiltered() throws Throwable {
		String c = "baidu@chat.test";
		// The first ask gets the unknown reply plus the web answer. The second ask shows the web
		// answer was stored and is now given first.
		assertEquals(UNKNOWN + "|" + TIP + "|", chat(c, "如来佛是谁"));
		// learned: the stored answer, then Baidu again
		assertEquals(TIP + "|" + TIP + "|", chat(c, "如来佛是谁"));
		// content filter: Baidu is asked 如来佛是谁
		assertEquals(UNKNOWN + "|" + TIP + "|", chat(c, "请问如来佛是谁"));
		// question filter: no Baidu answer
		assertEquals(UNKNOWN + "|", chat(c, "你是谁"));
		// a question with a space goes to Baidu whole
		assertEquals(TIP, AskBaidu.ask("如来佛 是谁", "百度知道的答案:"));
	}

	@Test
	public void teacherIsAskedAndTaught() throws Throwable {
		String teacher = "teacher@chat.test";
		sqlDao.updateBySQLText("INSERT INTO T_TEACHER (TEACHER) VALUES (?)", new Object[] { teacher });
		((Cache) SpringInstance.getBean("cache")).flushEntry("TEACHERS");
		// The pupil's question has no answer, so it is kept for a teacher to answer.
		chat("pupil@chat.test", "鱼为什么会游泳");
		// The teacher's second answer, at index 1, carries the pending question followed by the
		// instruction in full-width parentheses.
		String asked = Recorder.ask(teacher, "chat_chinese", "你好").answers.get(1).getText();
		assertTrue(asked.endsWith("我该如何回答？您下面说的第一句话将成为我的答案，可别用错误的答案告诉我哦！）"));
		// Cutting at the full-width '（' leaves only the question, which the pupil asks again
		// below.
		String question = asked.substring(0, asked.indexOf('（'));
		// The teacher's next sentence is taken as the answer, and it is then given back to the
		// pupil.
		assertTrue(chat(teacher, "因为它有鳍").startsWith("谢谢您! 以后我将使用您教我的知识回答问题。:)|"));
		assertEquals("因为它有鳍|", chat("pupil@chat.test", question));
		// not a teacher: nothing asked
		assertEquals("你好,我是贝贝!|", chat("pupil@chat.test", "你好"));
	}

	@Test
	public void chatEnglish() throws Throwable {
		String c = "english@chat.test";
		// The name is kept per contact and read back by the next question.
		assertEquals("Nice to meet you, tom.|", Recorder.ask(c, "chat_english", "my name is tom").texts());
		assertEquals("Your name is tom.|", Recorder.ask(c, "chat_english", "what is my name").texts());
		assertEquals("Hi! I am Beibei.|", Recorder.ask(c, "chat_english", "hi").texts());
		// The handle throws on input it can't match, while ChatInEnglish.ask returns null for the
		// same input.
		assertThrows(IllegalArgumentException.class, () -> Recorder.ask(c, "chat_english", "xyzzy"));
		assertEquals(1, Recorder.ask(c, "chat_english", "").answers.size());
		assertNull(ChatInEnglish.ask("xyzzy"));
	}

	@Test
	public void chatUnicom() throws Throwable {
		String c = "unicom@chat.test";
		// Empty text gives two answers. The second is an activity (innerType 1) whose text is a
		// link, a title and a 1, separated by ';'.
		List<InstanceMessage> entry = Recorder.ask(c, "chat_unicom", "").answers;
		assertEquals(2, entry.size());
		assertEquals("http://www.helpdesk.example/unicom/search/search.jsp;信息咨询;1", entry.get(1).getText());
		assertEquals(1, entry.get(1).getInnerType());
		// keyword2s with a synonym-free match
		assertEquals("查询话费:编辑短信CXHF发送到10010。|", Recorder.ask(c, "chat_unicom", "话费还剩多少").texts());
		// With no answer, the first message goes to bizCode manual_answer with callback 3, and the
		// second tells the contact to wait.
		Recorder manual = Recorder.ask(c, "chat_unicom", "联通套餐有哪些");
		assertEquals("manual_answer", manual.answers.get(0).getBizCode());
		assertEquals(3, manual.answers.get(0).getCallback());
		assertEquals("我不知道怎么回答这个问题，我请教一下专家，稍后回复你。", manual.answers.get(1).getText());
		assertEquals("贝贝在这里只回答业务问题，请您咨询业务相关问题。|", Recorder.ask(c, "chat_unicom", "今天天气不错").texts());
	}

	@Test
	public void chatTypeUnicom() throws Throwable {
		// The test relies on ChatInChinese reading CHAT_TYPE when it is constructed. The finally
		// block restores the Chinese type even if construction throws, so later tests are
		// unaffected.
		sqlDao.updateBySQLText("UPDATE T_PROPERTIES SET VAL='CHAT_UNICOM' WHERE NAME='CHAT_TYPE'", null);
		ChatInChinese chat;
		try {
			chat = new ChatInChinese();
		} finally {
			sqlDao.updateBySQLText("UPDATE T_PROPERTIES SET VAL='CHAT_CHINESE' WHERE NAME='CHAT_TYPE'", null);
		}
		// One Recorder is shared by both handle calls, so the answers pile up: index 0 comes from
		// the first call, and indexes 1 and 2 come from the second.
		Recorder r = new Recorder();
		// The text keeps the leading bizCode word, as the dispatcher hands it.
		InstanceMessage msg = new InstanceMessage("robot@test", "type@chat.test", "chat_chinese qa");
		msg.setBizCode("chat_chinese");
		chat.handle(msg, r);
		assertEquals(1, r.answers.get(0).getInnerType());
		msg = new InstanceMessage("robot@test", "type@chat.test", "chat_chinese 联通套餐有哪些");
		msg.setBizCode("chat_chinese");
		chat.handle(msg, r);
		assertEquals("manual_answer", r.answers.get(1).getBizCode());
		assertEquals("我不知道怎么回答这个问题，我请教一下专家，稍后回复你。", r.answers.get(2).getText());
	}

	@Test
	public void chatManageWritesWhatChatAnswers() throws Throwable {
		ChatManage manage = new ChatManage();
		Question question = new Question();
		question.setContent("北京是中国的首都吗？");
		Answer answer = new Answer();
		answer.setContent("是的");
		// add stores the question and its answer and sets the question id, which is compared
		// below.
		manage.add(question, answer);
		assertEquals("是的|", chat("manage@chat.test", "北京是中国的首都吗"));
		// the same trunk 北京/ns是/v首都/n
		assertEquals("是的|", chat("manage@chat.test", "北京就是首都吗"));

		// The query matches on part of the content and finds the question just added.
		List<Question> found = manage.qryQuestion("中国的首都");
		assertEquals(1, found.size());
		assertEquals(question.getQuestionId(), manage.qryQuestion(1).get(0).getQuestionId());
		Answer second = new Answer();
		second.setContent("对");
		// A second answer to the same question. qryAnswer is expected to return both in the order
		// they were added.
		manage.add(found.get(0), second);
		List<Answer> answers = manage.qryAnswer(found.get(0));
		assertEquals("是的", answers.get(0).getContent());
		assertEquals("对", answers.get(1).getContent());

		manage.delAnswer(answers.get(0));
		manage.delAnswer(answers.get(1));
		assertEquals(0, manage.qryAnswer(found.get(0)).size());
		// Deleting every answer leaves the question row in place, marked ANSWERED=0.
		assertEquals(1, sqlDao.qryBySQLText("SELECT 1 FROM T_CHATQUESTION WHERE QUESTIONID=? AND ANSWERED=0",
				new Object[] { question.getQuestionId() }).size());
		manage.delQuestion(found.get(0));
		assertEquals(0, manage.qryQuestion("中国的首都").size());
	}
}
