package net.sf.meltalor.service.tool.impl.process.chat;

/**
 * 联通业务问题:两组关键词及答案
 */
public class UnicomQuestion {
	private Integer questionId;
	private String answer;
	// 全部出现(或其同义词出现)即匹配的关键词
	private String[] keyword1s;
	private String[] keyword2s;

	public Integer getQuestionId() {
		return questionId;
	}

	public void setQuestionId(Integer questionId) {
		this.questionId = questionId;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String[] getKeyword1s() {
		return keyword1s;
	}

	public void setKeyword1s(String[] keyword1s) {
		this.keyword1s = keyword1s;
	}

	public String[] getKeyword2s() {
		return keyword2s;
	}

	public void setKeyword2s(String[] keyword2s) {
		this.keyword2s = keyword2s;
	}
}
