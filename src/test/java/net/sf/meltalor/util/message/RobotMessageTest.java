/*
 * Round-trips InstanceMessage through toSendString and RobotMessage.parseMessage. The buffer is
 * fed the way a reader would feed it: a line at a time, or with the next frame partly appended.
 * parseMessage gives null until a frame is whole, then removes that frame from the buffer and
 * leaves any following characters for the next call.
 */
package net.sf.meltalor.util.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class RobotMessageTest {

	@Test
	public void frameInPiecesParsesOnceWhole() {
		InstanceMessage sent = new InstanceMessage("robot@x.com", "a@b.com", "第一行\r\n第二行");
		sent.setBizCode("joke");
		String frame = sent.toSendString();

		// the readers feed the buffer line by line
		StringBuffer content = new StringBuffer();
		RobotMessage parsed = null;
		// split drops the CRLFs, so each line gets one back; the text's own CRLF is split too and
		// must survive reassembly.
		String[] lines = frame.split("\r\n");
		for (int i = 0; i < lines.length; i++) {
			assertNull(parsed, "parsed before the last line");
			content.append(lines[i]).append("\r\n");
			parsed = RobotMessage.parseMessage(content);
		}
		assertTrue(parsed instanceof InstanceMessage);
		InstanceMessage msg = (InstanceMessage) parsed;
		assertEquals("第一行\r\n第二行", msg.getText());
		assertEquals("joke", msg.getBizCode());
		assertEquals("a@b.com", msg.getContact());
		// A whole frame is consumed, leaving the buffer empty.
		assertEquals(0, content.length());
	}

	@Test
	public void frameFollowedByTheNextStaysApart() {
		InstanceMessage first = new InstanceMessage("robot@x.com", "a@b.com", "第一条");
		InstanceMessage second = new InstanceMessage("robot@x.com", "a@b.com", "第二条");
		String next = second.toSendString();
		// The first 30 characters of the second frame follow the first frame; only the first frame
		// is parsed, and the partial one stays.
		StringBuffer content = new StringBuffer(first.toSendString()).append(next, 0, 30);
		assertEquals("第一条", ((InstanceMessage) RobotMessage.parseMessage(content)).getText());
		content.append(next.substring(30));
		assertEquals("第二条", ((InstanceMessage) RobotMessage.parseMessage(content)).getText());
	}

	@Test
	public void messageWithoutTextIsSent() {
		InstanceMessage msg = new InstanceMessage();
		msg.setContact("a@b.com");
		InstanceMessage parsed = (InstanceMessage) RobotMessage.parseMessage(new StringBuffer(msg.toSendString()));
		assertEquals("a@b.com", parsed.getContact());
		// A message with no text parses to an empty string, not null.
		assertEquals("", parsed.getText());
	}
}
