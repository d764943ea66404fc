/*
 * Serializable bean holding an advertisement's text and an int priority; priority defaults to 0
 * and content to null until set.
 */
package net.sf.meltalor.service.management.impl.process;

import java.io.Serializable;

/**
 * 广告:每priority条日志推送一次
 *
 */
public class Advertisement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;

	private int priority;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
