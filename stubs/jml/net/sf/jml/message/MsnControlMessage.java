/*
 * Stand-in for JML's MsnControlMessage: the notice that a user is typing.
 */
package net.sf.jml.message;

public class MsnControlMessage {

	private String typingUser;

	public String getTypingUser() {
		return typingUser;
	}

	public void setTypingUser(String typingUser) {
		this.typingUser = typingUser;
	}
}
