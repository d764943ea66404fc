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
		assertEquals(0, content.length());
	}
}
