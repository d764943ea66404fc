package net.sf.meltalor.service.management.impl;

import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;

/**
 * Asks the management service as the dispatcher hands it a message, and keeps what comes back.
 */
public class Recorder implements ResponseCallback {

	/**
	 * One factory for every call, as the dispatcher would hold it.
	 */
	private static final ManagementReqHandleFactory FACTORY = new ManagementReqHandleFactory();

	// answers, in order
	public List<InstanceMessage> answers = new ArrayList<InstanceMessage>();

	// messages handed back to the dispatcher for routing
	public List<InstanceMessage> parsed = new ArrayList<InstanceMessage>();

	public static Recorder ask(String contact, String bizCode, String text) throws Throwable {
		InstanceMessage msg = new InstanceMessage("robot@test", contact, text);
		msg.setBizCode(bizCode);
		Recorder recorder = new Recorder();
		// Callers read answers right after handle returns, so they rely on the handlers calling
		// back before returning.
		FACTORY.createRequestHandle(msg).handle(msg, recorder);
		return recorder;
	}

	// a raw line from a contact reaches CommandHandle as bizCode command
	public static InstanceMessage command(String contact, String text) throws Throwable {
		Recorder recorder = ask(contact, "command", text);
		// null when the handler routed nothing.
		return recorder.parsed.isEmpty() ? null : recorder.parsed.get(0);
	}

	public String texts() {
		StringBuffer sb = new StringBuffer();
		for (InstanceMessage answer : answers) {
			// Each text is followed by "|": no answers give "", one gives "x|".
			sb.append(answer.getText()).append('|');
		}
		return sb.toString();
	}

	public void success(RobotMessage message) {
		answers.add((InstanceMessage) message);
	}

	public void success(List<? extends RobotMessage> messages) {
		for (RobotMessage message : messages) {
			success(message);
		}
	}

	/**
	 * Failures are dropped; a test sees them only as missing answers or as exceptions thrown out
	 * of handle.
	 */
	public void failure(Throwable t) {
	}

	public void parse(RobotMessage message) {
		parsed.add((InstanceMessage) message);
	}
}
