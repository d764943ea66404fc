package net.sf.meltalor.service.tool.impl.process.chat;

import bitoflife.chatterbean.AimlLoad;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

/**
 * 机器人语言(英文):用英文AIML与联系人聊天
 */
public class ChatInEnglish extends AbstractRequestHandle {
	protected static Logger logger = Logger.getLogger(ChatInEnglish.class);

	private static final String NO_ANSWER = "贝贝没有听懂,请换一种说法";

	private static AimlLoad aimlLoad;

	public ChatInEnglish() {
		getAimlLoad();
	}

	private static synchronized AimlLoad getAimlLoad() {
		if (aimlLoad == null) {
			aimlLoad = new AimlLoad();
			aimlLoad.configure("Bots/english/properties.xml");
		}
		return aimlLoad;
	}

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		String content = msg.getText();
		content = content.substring(content.indexOf(' ') + 1).trim();
		if (content.length() == 0) {
			helpHandle.sendHelp(msg, callback);
			return;
		}
		String answer = getAimlLoad().getAliceBotFromCache(msg.getContact()).respond0(content);
		if (answer == null || answer.length() == 0) {
			throw new IllegalArgumentException(NO_ANSWER);
		}
		msg.setText(answer);
		callback.success(msg);
	}

	/**
	 * @return the English AIML answer, null when there is none
	 */
	public static String ask(String question) {
		String answer = getAimlLoad().getAliceBotFromCache("").respond0(question);
		if (answer == null || answer.length() == 0) {
			return null;
		}
		logger.info("ALICE:" + answer);
		return answer;
	}
}
