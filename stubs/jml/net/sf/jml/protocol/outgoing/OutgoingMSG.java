/*
 * Stand-in for JML's OutgoingMSG: a frame that carries a message's text on a switchboard.
 */
package net.sf.jml.protocol.outgoing;

public class OutgoingMSG {

	private final String content;

	public OutgoingMSG(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
