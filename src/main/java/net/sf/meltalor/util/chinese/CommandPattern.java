package net.sf.meltalor.util.chinese;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * 中文句子到指令的模式:句子(或分词结果)匹配regexp时,生成command
 *
 */
public class CommandPattern implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer commandId;

	private String regexp;

	private Pattern pattern;

	//1:用分词结果匹配
	private int needSegment;

	private String parameter;

	//生成的指令:指令路径+参数
	private String command;

	public Integer getCommandId() {
		return commandId;
	}

	public void setCommandId(Integer commandId) {
		this.commandId = commandId;
	}

	public void setRegexp(String regexp) {
		this.regexp = regexp;
		this.pattern = Pattern.compile(regexp);
	}

	public Pattern getPattern() {
		return pattern;
	}

	public int getNeedSegment() {
		return needSegment;
	}

	public void setNeedSegment(int needSegment) {
		this.needSegment = needSegment;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}
}
