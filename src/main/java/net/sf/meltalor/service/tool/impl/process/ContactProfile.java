package net.sf.meltalor.service.tool.impl.process;

/**
 * 联系人的短信资料:手机号及签名
 */
public class ContactProfile {
	private String mobile;
	private String name;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
