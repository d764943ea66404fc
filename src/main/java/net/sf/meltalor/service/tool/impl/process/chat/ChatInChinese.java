/*
 * Answers chat messages: handle drops everything before the first space, silently skips ignored
 * input and replies to overlong input, then routes by business code. The chat_chinese path runs a
 * learning dialogue. It parses the text into a Sentence and tries AIML, keyword, trunk,
 * sentence-pattern and semantic-dictionary lookups in turn, may append an answer from
 * AskBaidu.ask, and records unanswered questions. The other path gives only business answers.
 * Lookup lists are read through sqlDao and held in the shared cache under fixed keys with an
 * expiry policy. Teaching spans two messages: ask stores a pending question id per contact, and
 * learn consumes that contact's next message as the answer.
 */
package net.sf.meltalor.service.tool.impl.process.chat;

import com.opensymphony.oscache.base.EntryRefreshPolicy;
import com.opensymphony.oscache.web.filter.ExpiresRefreshPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.tool.impl.ConstantField;
import net.sf.meltalor.util.chinese.ChineseCommand;
import net.sf.meltalor.util.chinese.CommandPattern;
import net.sf.meltalor.util.chinese.Sentence;
import net.sf.meltalor.util.chinese.SentenceParse;
import net.sf.meltalor.util.chinese.SentenceType;
import net.sf.meltalor.util.chinese.WordSegment;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

public class ChatInChinese extends AbstractRequestHandle {
	protected static Logger logger = Logger.getLogger(ChatInChinese.class);
	/**
	 * OSCache expiry periods in seconds: 3600, 86400 and 120, so the entry named for a minute
	 * lasts two minutes.
	 */
	private final static EntryRefreshPolicy refreshHour = new ExpiresRefreshPolicy(3600);
	private final static EntryRefreshPolicy refreshDay = new ExpiresRefreshPolicy(86400);
	private final static EntryRefreshPolicy refreshMinute = new ExpiresRefreshPolicy(120);
	private final static String THANKS = "谢谢您! 以后我将使用您教我的知识回答问题。:)";
	private final static String LEARN = "（一个好友对我说的，我该如何回答？您下面说的第一句话将成为我的答案，可别用错误的答案告诉我哦！）";
	private final static String TOO_LONG = "你问题内容过长，我无法理解，如果你要投诉，请输入 投诉 ，然后填写投诉信息，我们的业务代表会和您联系";
	private static String UNKNOW_CHAT = "我不知道怎么回答这个问题，我请教一下专家，稍后回复你。";
	private static String NO_RELATED_BUSINESS = "贝贝在这里只回答业务问题，请您咨询业务相关问题。";
	private static String CHAT_LINK = "http://www.helpdesk.example/unicom/search/search.jsp;信息咨询;1";

	/**
	 * The two prefixes are joined with getContact(), so each contact has its own pending-question
	 * and manager entries.
	 */
	private final static String CACHE_CHAT = "chat_";
	private final static String CACHE_CHAT_MANAGER = "chat_manager_";
	private final static String CACHE_SENTENCE_PATTERN = "pattern_";
	private final static String CACHE_FORBIDDEN = "forbidden_word";
	private final static String CACHE_IGNORE = "ignore_content";

	/**
	 * ask passes only when a random value modulo TIMES is zero; with TIMES at 1 every draw passes.
	 */
	private final static int TIMES = 1;
	private final static int MAX_CHARACTER = 40;
	
	/**
	 * Read once per instance; only the value "CHAT_UNICOM" turns on the extra branch in chat.
	 */
	private String CHAT_TYPE = getProperty("CHAT_TYPE", null);
	private AskUnicomQuestion unicomQuestion = new AskUnicomQuestion();
	private AskAiml aiml = new AskAiml();

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		String content = msg.getText();
		// Keeps the text after the first space and trims it, e.g. "chat 你好" becomes "你好".
		content = content.substring(content.indexOf(' ')).trim();
		// Checks run in order: ignored content returns silently, overlong content is answered
		// (isTooLong has already set the reply text), and text containing "重新添加" returns silently.
		if (isIgnore(content)) {
			return;
		}
		if (isTooLong(msg, content)) {
			callback.success(msg);
			return;
		}
		if (content.indexOf("重新添加") != -1) {
			return;
		}
		if (msg.getBizCode().equalsIgnoreCase("chat_chinese")) {
			chatChinese(msg, content, callback);
		} else {
			chatUnicom(msg, content, callback);
		}
	}

	/**
	 * learn runs first. If it returns a reply, the message was the answer to a pending question,
	 * so it is stored and another question may follow. Otherwise the message goes through chat.
	 * ask gets a clone because it overwrites the text.
	 */
	private void chatChinese(InstanceMessage msg, String content, ResponseCallback callback) {
		InstanceMessage ret = learn(msg, content);
		callback.success(ret);
		if (ret != null) {
			callback.success(ask((InstanceMessage) msg.clone()));
			return;
		} else {
			callback.success(chat(msg, content, callback));
			callback.success(ask((InstanceMessage) msg.clone()));
		}
	}

	private void chatUnicom(InstanceMessage msg, String content, ResponseCallback callback) {
		// A space as the last character of the raw text means nothing followed the first token.
		// Help is sent, then after a 500 ms pause the link as an activity, and false is cached for
		// a day under the manager key.
		if (msg.getText().indexOf(' ') == msg.getText().length() - 1) {
			helpHandle.sendHelp((InstanceMessage) msg.clone(), callback);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
			msg.setText(getProperty("CHAT_LINK", CHAT_LINK));
			msg.setInnerType(InstanceMessage.INNERTYPE_ACTIVITY);
			callback.success(msg);
			cache.putInCache(CACHE_CHAT_MANAGER + msg.getContact(), new Boolean(false), refreshDay);
		} else if (unicomQuestion.match(msg, content) != null) {
			callback.success(msg);
		} else if (unicomQuestion.isContainUnicomKeyword(content)) {// 判断是否联通相关内容
			// Hands the question to manual answering first, then tells the user that an answer
			// will follow.
			askManual(msg, content, callback);
			msg.setText(getProperty("UNKNOW_CHAT", UNKNOW_CHAT));
			callback.success(msg);
		} else {
			msg.setText(getProperty("NO_RELATED_BUSINESS", NO_RELATED_BUSINESS));
			callback.success(msg);
		}
	}

	private boolean isIgnore(String content) {
		// Substring test: any list entry found anywhere in the content hides the message.
		List<String> ignoreContents = loadIgnoreContent();
		for (String ignoreContent : ignoreContents) {
			if (content.indexOf(ignoreContent) != -1) {
				return true;
			}
		}
		return false;
	}

	private List<String> loadIgnoreContent() {
		// Built from the CONTENT column and cached for one day, so database changes appear only
		// after expiry.
		List<String> ignoreContents = (List<String>) cache.getFromCache(CACHE_IGNORE);
		if (ignoreContents == null) {
			ignoreContents = new ArrayList<String>();
			List<Map<String, String>> list = sqlDao.qryBySQLName("QRY_IGNORE_CONTENT", null);
			for (Map<String, String> map : list) {
				ignoreContents.add(map.get("CONTENT"));
			}
			cache.putInCache(CACHE_IGNORE, ignoreContents, refreshDay);
			return ignoreContents;
		} else {
			return ignoreContents;
		}
	}

	private boolean isTooLong(InstanceMessage msg, String content) {
		// Rejects only content longer than 40 characters that has a multi-byte character in the
		// default charset: 50 ASCII letters pass, 41 Chinese characters are rejected.
		if (content.length() > MAX_CHARACTER) {
			// 仅对含非ASCII字符的内容判断
			if (content.getBytes().length != content.length()) {
				msg.setText(getProperty("TOO_LONG", TOO_LONG));
				return true;
			}
		}
		return false;
	}

	/**
	 * Substring check against the forbidden list; on a hit the message text becomes a fixed
	 * warning.
	 */
	private boolean isForbidden(InstanceMessage msg, String content) {
		List<String> forbiddenWords = loadForbiddenWords();
		for (String forbidden : forbiddenWords) {
			if (content.indexOf(forbidden) != -1) {
				msg.setText("您使用了不文明用语");
				return true;
			}
		}
		return false;
	}

	private List<String> loadForbiddenWords() {
		// Built from the FORBIDDEN column and cached for one hour.
		List<String> forbiddenWords = (List<String>) cache.getFromCache(CACHE_FORBIDDEN);
		if (forbiddenWords == null) {
			forbiddenWords = new ArrayList<String>();
			List<Map<String, String>> list = sqlDao.qryBySQLName("QRY_FORBIDDEN_WORD", null);
			for (Map<String, String> map : list) {
				forbiddenWords.add(map.get("FORBIDDEN"));
			}
			cache.putInCache(CACHE_FORBIDDEN, forbiddenWords, refreshHour);
			return forbiddenWords;
		} else {
			return forbiddenWords;
		}
	}

	/**
	 * Returns the replies in send order: one matched or unknown answer, then possibly an external
	 * answer.
	 */
	private List<InstanceMessage> chat(InstanceMessage msg, String content, ResponseCallback callback) {
		List<InstanceMessage> list = new ArrayList<InstanceMessage>();
		if (unicomQuestion.match(msg, content) != null) {
			list.add(msg);
			return list;
		}
		// Only when CHAT_TYPE is "CHAT_UNICOM": "qa" in any case, or exactly "相关答案", returns the
		// link, and business-keyword text goes to manual answering.
		if ("CHAT_UNICOM".equals(CHAT_TYPE)) {
			if ("qa".equalsIgnoreCase(content) || "相关答案".equals(content)) {
				msg.setText(getProperty("CHAT_LINK", CHAT_LINK));
				msg.setInnerType(InstanceMessage.INNERTYPE_ACTIVITY);
				list.add(msg);
				return list;
			} else if (unicomQuestion.isContainUnicomKeyword(content)) {// 判断是否联通相关内容
				askManual(msg, content, callback);
				msg.setText(getProperty("UNKNOW_CHAT", UNKNOW_CHAT));
				list.add(msg);
				return list;
			}
		}
		msg.setSingle(true);
		String segment = WordSegment.segment(content);
		// The segmented text is trimmed and lower-cased before parsing, while setContent keeps the
		// raw text for pattern matching and storage.
		segment = segment.trim().toLowerCase();
		Sentence sentence = SentenceParse.parse(segment);
		sentence.setContent(content);

		InstanceMessage ret;
		Integer questionId = null;
		// The first matcher that returns non-null wins. questionId is set only when all five fail,
		// so askBaidu can store its answer only against a newly recorded question.
		if ((ret = matchAiml(msg, sentence)) != null) {
			list.add(ret);
		} else if ((ret = matchKeywords(msg, sentence)) != null) {
			list.add(ret);
		} else if ((ret = matchTrunk(msg, sentence)) != null) {
			list.add(ret);
		} else if ((ret = matchSentencePattern(msg, sentence)) != null) {
			list.add(ret);
		} else if ((ret = matchHownet(msg, sentence)) != null) {
			list.add(ret);
		} else {
			questionId = addQuestion(msg, sentence);
			list.add(getUnknown(msg));
		}
		// Runs even when a matcher answered; a non-null result is added as a second reply.
		InstanceMessage answer = askBaidu(questionId, msg, sentence);
		if (answer != null) {
			list.add(answer);
		}
		return list;
	}

	private InstanceMessage matchAiml(InstanceMessage msg, Sentence sentence) {
		// Tries the AIML engine first, then the English responder, which answers only text whose
		// characters are all single-byte.
		String answer = aiml.ask(msg.getContact(), sentence);
		if (answer == null) {
			answer = askEnglish(sentence.getContent());
			if (answer == null) {
				return null;
			}
		}
		InstanceMessage clone = (InstanceMessage) msg.clone();
		// An answer wrapped as "${...}" is unwrapped, e.g. "${abc}" becomes "abc", and marked for
		// rehandling.
		if (answer.startsWith("${") && answer.endsWith("}")) {
			answer = answer.substring(2, answer.length() - 1);
			clone.setCallback(InstanceMessage.CALLBACK_TYPE_REHANDLE);
		}
		clone.setText(answer);
		return clone;
	}

	private String askEnglish(String question) {
		if (question.length() != question.getBytes().length) { return null; }
		return ChatInEnglish.ask(question);
	}

	private InstanceMessage matchKeywords(InstanceMessage msg, Sentence sentence) {
		// Queries by the sentence keywords; the first row's CONTENT is the reply.
		List<Map> list = sqlDao.qryBySQLName("QRY_CHATANSWER", new Object[] { sentence.getKeywords() });
		if (list.size() == 0) { return null; }
		msg.setText(list.get(0).get("CONTENT").toString());
		return msg;
	}

	private Integer addQuestion(InstanceMessage msg, Sentence sentence) {
		try {
			// A question with empty or null content or keywords is not recorded, and null is
			// returned.
			if (sentence.getContent() == null || sentence.getKeywords() == null || "".equals(sentence.getContent()) || "".equals(sentence.getKeywords())) {
				return null;
			}
			// Takes a new id from QRY_SEQUENCE. If any step throws, it reuses the id of the stored
			// question that has the same keywords.
			List<Map> list = sqlDao.qryBySQLName("QRY_SEQUENCE", null);
			Integer questionId = new Integer(list.get(0).get("SEQUENCE").toString());
			sqlDao.updateBySQLName("ADD_CHATQUESTION", new Object[] { questionId, sentence.getContent(), sentence.getKeywords(), sentence.getTrunkString(),
					msg.getContact() });
			return questionId;
		} catch (Exception ex) {
			List<Map> list = sqlDao.qryBySQLName("QRY_CHATQUESTION", new Object[] { sentence.getKeywords() });
			Integer questionId = new Integer(list.get(0).get("QUESTIONID").toString());
			return questionId;
		}
	}

	private InstanceMessage matchSentencePattern(InstanceMessage msg, Sentence sentence) {
		// Patterns are cached for one hour. The first one whose ChineseCommand.parse returns text
		// supplies the reply.
		List<CommandPattern> commands = (List<CommandPattern>) cache.getFromCache(CACHE_SENTENCE_PATTERN);
		if (commands == null) {
			commands = sqlDao.qryBySQLName("QRY_SENTENCE_PATTERN", null, CommandPattern.class);
			cache.putInCache(CACHE_SENTENCE_PATTERN, commands, refreshHour);
		}
		if (commands == null) { return null; }
		for (CommandPattern command : commands) {
			String match = ChineseCommand.parse(command, sentence.getContent(), sentence.getSegment());
			if (match != null) {
				msg.setText(match);
				return msg;
			}
		}
		return null;
	}

	private InstanceMessage matchHownet(InstanceMessage msg, Sentence sentence) {
		String[] trunkWords = sentence.getTrunkWords();
		// Looks up trunk word 2 before trunk word 0; a null word is skipped in matchHownetSemdict.
		if (matchHownetSemdict(msg, trunkWords[2]) != null) { return msg; }
		if (matchHownetSemdict(msg, trunkWords[0]) != null) { return msg; }
		return null;
	}

	private InstanceMessage matchHownetSemdict(InstanceMessage msg, String word) {
		if (word == null) { return null; }
		List<Map> hownet = sqlDao.qryBySQLName("QRY_HOWNET_WORD", new Object[] { word });
		if (hownet.size() == 0) { return null; }

		String grammar = (String) hownet.get(0).get("CONTENT");
		if (grammar == null) { return null; }

		// Senses in the comma-separated CONTENT are tried from last to first, each with ASCII
		// characters removed. In the first answer found, every "#" is replaced by the word, e.g.
		// "#好" with word w becomes "w好".
		String[] splits = grammar.split(",");
		for (int i = splits.length - 1; i >= 0; i--) {
			String sense = splits[i].replaceAll("\\p{ASCII}", "");
			hownet = sqlDao.qryBySQLName("QRY_HOWNET_ANSWER", new Object[] { sense });
			if (hownet.size() > 0) {
				String answer = (String) hownet.get(0).get("ANSWER");
				answer = answer.replaceAll("#", word);
				msg.setText(answer);
				return msg;
			}
		}
		return null;
	}

	private InstanceMessage askBaidu(Integer questionId, InstanceMessage msg, Sentence sentence) {
		// External answers pass several gates. The question must not be filtered. It must be a
		// question unless ALWAYS_BAIDU_ZHIDAO is "true" in any case. It needs trunk word 0 or 2. A
		// non-null trunk string must contain "/n" or "/v". The reply must be non-empty and contain
		// no filter term.
		if (questionFilter(sentence)) { return null; }
		boolean isBaiduZhiDao = Boolean.parseBoolean(getProperty("ALWAYS_BAIDU_ZHIDAO", "FALSE"));
		if (!isBaiduZhiDao && sentence.getType() != SentenceType.QUESTION) { return null; }

		String[] trunkWords = sentence.getTrunkWords();
		if (trunkWords[0] == null && trunkWords[2] == null) { return null; }

		String trunkString = sentence.getTrunkString();
		if (trunkString != null && trunkString.indexOf("/n") == -1 && trunkString.indexOf("/v") == -1) { return null; }

		String ret = AskBaidu.ask(sentence.getContent(), getProperty("BAIDU_TIP", ""));
		if (ret == null || "".equals(ret)) { return null; }

		String[] filters = getBaiduFilter();
		if (filters != null) {
			for (String filter : filters) {
				if (ret.indexOf(filter) != -1) { return null; }
			}
		}

		// Saves the reply with provider "BAIDU"; this does nothing when questionId is null.
		learn(questionId, ret, "BAIDU");
		InstanceMessage clone = (InstanceMessage) msg.clone();
		clone.setText(ret);
		return clone;
	}

	private String[] getBaiduFilter() {
		String[] filters = (String[]) cache.getFromCache("BAIDU_FILTER");
		if (filters == null) {
			String filter = getProperty("BAIDU_FILTER", null);
			if (filter == null) {
				return null;
			} else {
				// Splits on commas or semicolons, so "a,b;c" gives three terms; the array is
				// cached for one hour.
				filters = filter.split(",|;");
			}
			cache.putInCache("BAIDU_FILTER", filters, refreshHour);
		}
		return filters;
	}

	private boolean questionFilter(Sentence sentence) {
		List<CommandPattern> filters = (List<CommandPattern>) cache.getFromCache("QUESTION_FILTER");
		if (filters == null) {
			filters = sqlDao.qryBySQLName("QRY_QUESTION_FILTER", null, CommandPattern.class);
			cache.putInCache("QUESTION_FILTER", filters, refreshHour);
		}
		if (filters == null) { return false; }

		// contentFilter may rewrite the content, and the rewritten text is written back into the
		// sentence, so askBaidu sends the filtered text.
		String content = contentFilter(sentence);
		sentence.setContent(content);

		for (CommandPattern filter : filters) {
			if (ChineseCommand.match(filter, content, sentence.getSegment())) { return true; }
		}
		return false;
	}

	private InstanceMessage matchTrunk(InstanceMessage msg, Sentence sentence) {
		List<Map> list = sqlDao.qryBySQLName("QRY_CHATANSWER_TRUNK", new Object[] { sentence.getTrunkString() });
		if (list.size() == 0) { return null; }
		msg.setText(list.get(0).get("CONTENT").toString());
		return msg;
	}

	private InstanceMessage getUnknown(InstanceMessage msg) {
		// The answer row for question id 0 holds the default reply for unknown input.
		List<Map> list = sqlDao.qryBySQLName("QRY_CHATANSWER_QUESTIONID", new Object[] { new Integer(0) });
		msg.setText(list.get(0).get("CONTENT").toString());
		return msg;
	}

	private InstanceMessage ask(InstanceMessage msg) {
		// Draws 0 to 10; only contacts listed as teachers, or any contact when "*" is listed, are
		// asked.
		int random = (int) (Math.random() * 11);
		if (random % TIMES != 0) { return null; }
		if (!isTeacher(msg)) { return null; }
		List<Map> list = sqlDao.qryBySQLName("QRY_LEARNQUESTION", new Object[] { msg.getContact() });
		if (list.size() == 0) { return null; }
		Integer questionId = new Integer(list.get(0).get("QUESTIONID").toString());
		// The pending question id lives 120 seconds; the teacher's next message within that time
		// becomes the answer.
		cache.putInCache(CACHE_CHAT + msg.getContact(), questionId, refreshMinute);
		String question = list.get(0).get("CONTENT").toString();
		question = question + LEARN;
		msg.setText(question);
		return msg;
	}

	private InstanceMessage learn(InstanceMessage msg, String content) {
		// Without a pending id this returns null and the message is chatted normally.
		Integer questionId = (Integer) cache.getFromCache(CACHE_CHAT + msg.getContact());
		if (questionId == null) { return null; }
		learn(questionId, content, msg.getContact());
		// Flushing the entry after storing makes sure a single reply answers the question only
		// once.
		cache.flushEntry(CACHE_CHAT + msg.getContact());
		InstanceMessage ret = (InstanceMessage) msg.clone();
		ret.setText(THANKS);
		return ret;
	}

	private void learn(Integer questionId, String content, String provider) {
		// Content over 1000 characters or a null id is skipped. The answer, relation and question
		// update are written in that order, and failures are only logged.
		if (content.length() > 1000) { return; }
		if (questionId == null) { return; }
		try {
			List<Map> list = sqlDao.qryBySQLName("QRY_SEQUENCE", null);
			Integer answerId = new Integer(list.get(0).get("SEQUENCE").toString());
			sqlDao.updateBySQLName("ADD_CHATANSWER", new Object[] { answerId, content, provider });
			sqlDao.updateBySQLName("ADD_CHATRELATION", new Object[] { questionId, answerId });
			sqlDao.updateBySQLName("MOD_CHATQUESTION_ANSWER", new Object[] { questionId });
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * synchronized so concurrent callers on this instance do not rebuild the teacher list at the
	 * same time.
	 */
	private synchronized List<String> getTeachers() {
		List<String> teachers = (List<String>) cache.getFromCache("TEACHERS");
		if (teachers == null) {
			teachers = new ArrayList<String>();
			List<Map> list = sqlDao.qryBySQLName("QRY_TEACHERS", null);
			for (int i = 0; i < list.size(); i++) {
				teachers.add(list.get(i).get("TEACHER").toString());
			}
			cache.putInCache("TEACHERS", teachers, ConstantField.REFRESH_HOUR);
			return teachers;
		} else {
			return teachers;
		}
	}

	private boolean isTeacher(InstanceMessage msg) {
		String contact = msg.getContact();
		List<String> teachers = getTeachers();
		// A "*" entry makes every contact a teacher.
		if (teachers.contains(contact) || teachers.contains("*")) { return true; }
		return false;
	}

	private void askManual(InstanceMessage msg, String content, ResponseCallback callback) {
		// Sends a copy of the content with business code manual_answer and the resend callback
		// type; the original msg is left unchanged.
		InstanceMessage temp = (InstanceMessage) msg.clone();
		temp.setText(content);
		temp.setCallback(InstanceMessage.CALLBACK_TYPE_RESEND);
		temp.setBizCode("manual_answer");
		callback.success(temp);
	}

	private String contentFilter(Sentence sentence) {
		List<CommandPattern> filters = (List<CommandPattern>) cache.getFromCache("CONTENT_FILTER");
		// On load, each pattern's command is replaced by its parameter. The cached list holds
		// these same objects.
		if (filters == null) {
			filters = sqlDao.qryBySQLName("QRY_CONTENT_FILTER", null, CommandPattern.class);
			cache.putInCache("CONTENT_FILTER", filters, refreshHour);
			for (CommandPattern filter : filters) {
				filter.setCommand(filter.getParameter());
			}
		}
		if (filters == null) { return sentence.getContent(); }

		// The first filter that parses returns the replacement text; otherwise the content is
		// unchanged.
		for (CommandPattern filter : filters) {
			String match = ChineseCommand.parse(filter, sentence.getContent(), sentence.getSegment());
			if (match != null) { return match; }
		}
		return sentence.getContent();
	}

}
