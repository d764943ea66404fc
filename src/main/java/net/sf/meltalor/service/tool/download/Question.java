package net.sf.meltalor.service.tool.download;

/**
 * 聊天语料:问题
 */
public class Question {
	private Integer questionId;
	private String content;

	public Integer getQuestionId() {
		return questionId;
	}

	public void setQuestionId(Integer questionId) {
		this.questionId = questionId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String toString() {
		return content;
	}
}
