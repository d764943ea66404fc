package net.sf.meltalor.service.tool.download;

/**
 * 聊天语料:答案
 */
public class Answer {
	private Integer answerId;
	private String content;

	public Integer getAnswerId() {
		return answerId;
	}

	public void setAnswerId(Integer answerId) {
		this.answerId = answerId;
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
