/*
 * Holds one help entry: the text shown to the user, an optional state name that HelpHandleImpl
 * puts in front of the text, and an optional link whose ACCOUNT placeholder is replaced by the
 * contact.
 */
package net.sf.meltalor.util.service.api;

public class Help {
	String helpText;
	String helpName;
	String helpLink;

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public String getHelpName() {
		return helpName;
	}

	public void setHelpName(String helpName) {
		this.helpName = helpName;
	}

	public String getHelpLink() {
		return helpLink;
	}

	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}

}
