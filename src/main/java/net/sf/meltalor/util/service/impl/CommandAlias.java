/*
 * Plain mutable bean for one command alias: four independent fields, each with a getter and a
 * setter that do no checks, so any of them, the contact email included, may be null.
 */
package net.sf.meltalor.util.service.impl;

/**
 * 指令别名:联系人为空时是公共别名
 *
 */
public class CommandAlias {

	private String contactEmail;

	private String alias;

	private Integer commandId;

	private String parameter;

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Integer getCommandId() {
		return commandId;
	}

	public void setCommandId(Integer commandId) {
		this.commandId = commandId;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
}
