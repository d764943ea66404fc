/*
 * Stand-in for JML's MsnInstantMessage: a line of text with its font colour and the sender's display name.
 */
package net.sf.jml.message;

import net.sf.jml.MsnProtocol;
import net.sf.jml.protocol.outgoing.OutgoingMSG;

public class MsnInstantMessage {

	private String content;

	private int fontRGBColor;

	private String displayName;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setFontRGBColor(int fontRGBColor) {
		this.fontRGBColor = fontRGBColor;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * the frames that carry this message on the wire; the in-memory network needs only one
	 */
	public OutgoingMSG[] toOutgoingMsg(MsnProtocol protocol) {
		return new OutgoingMSG[] { new OutgoingMSG(content) };
	}
}
