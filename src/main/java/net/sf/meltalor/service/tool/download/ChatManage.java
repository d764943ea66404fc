package net.sf.meltalor.service.tool.download;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天语料管理(ChatManageFrame使用)
 * the chat-corpus job fills in the queries over the chat question/answer tables
 */
public class ChatManage {

	public List<Question> qryQuestion(String content) {
		return new ArrayList<Question>();
	}

	public List<Question> qryQuestion(int page) {
		return new ArrayList<Question>();
	}

	public List<Answer> qryAnswer(Question question) {
		return new ArrayList<Answer>();
	}

	public void delQuestion(Question question) {
	}

	public void delAnswer(Answer answer) {
	}

	public void add(Question question, Answer answer) {
	}
}
