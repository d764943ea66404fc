package net.sf.meltalor.service.tool.impl.process;

import java.sql.Timestamp;

/**
 * 定时提醒/定时邮件(T_TIMER)
 */
public class TimerData {
	private Integer timerId;
	private String contactEmail;
	private String robotEmail;
	private Timestamp notifyTime;
	private Timestamp nextNotifyTime;
	// o:一次 d:每日 w:每周 m:每月
	private String period;
	private String content;
	// 定时邮件的接收地址,多个间用逗号间隔
	private String email;

	public Integer getTimerId() {
		return timerId;
	}

	public void setTimerId(Integer timerId) {
		this.timerId = timerId;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getRobotEmail() {
		return robotEmail;
	}

	public void setRobotEmail(String robotEmail) {
		this.robotEmail = robotEmail;
	}

	public Timestamp getNotifyTime() {
		return notifyTime;
	}

	public void setNotifyTime(Timestamp notifyTime) {
		this.notifyTime = notifyTime;
	}

	public Timestamp getNextNotifyTime() {
		return nextNotifyTime;
	}

	public void setNextNotifyTime(Timestamp nextNotifyTime) {
		this.nextNotifyTime = nextNotifyTime;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
