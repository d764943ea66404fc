package net.sf.meltalor.service.tool.impl;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;

import webstub.WebStandIn;

/**
 * Asks the tool service as the dispatcher hands it a message (bizCode, the text after the bizCode word), and
 * keeps what comes back. Errors are thrown as the handler throws them (RequestProcess turns them into answers).
 */
public class Recorder implements ResponseCallback {

	private static ToolReqHandleFactory factory;

	private static boolean web;

	// answers, in order
	public List<InstanceMessage> answers = new ArrayList<InstanceMessage>();

	// messages handed back for another pass (callback.parse)
	public List<InstanceMessage> parsed = new ArrayList<InstanceMessage>();

	/**
	 * Built once from tool.properties and shared by every test in this JVM.
	 */
	public static synchronized ToolReqHandleFactory factory() throws Exception {
		if (factory == null) {
			Properties properties = new Properties();
			InputStream in = Recorder.class.getClassLoader().getResourceAsStream("tool.properties");
			properties.load(in);
			in.close();
			factory = new ToolReqHandleFactory();
			factory.setProperties(properties);
		}
		return factory;
	}

	/**
	 * Starts the web stand-in on its shipped pages once, as this JVM's HTTP proxy.
	 */
	public static synchronized void web() throws Exception {
		if (!web) {
			// Port 0 takes a free port. Pages come from stubs/web/pages.
			int port = WebStandIn.start(0, new File("stubs/web/pages")).getPort();
			// The proxy properties apply to every HTTP connection in this JVM.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
			web = true;
		}
	}

	public static Recorder ask(String contact, String bizCode, String text) throws Throwable {
		InstanceMessage msg = new InstanceMessage("robot@test", contact, text);
		msg.setBizCode(bizCode);
		Recorder recorder = new Recorder();
		// The handle runs on the caller's thread, so its exceptions reach the test unchanged.
		factory().createRequestHandle(msg).handle(msg, recorder);
		return recorder;
	}

	public String texts() {
		StringBuffer sb = new StringBuffer();
		for (InstanceMessage answer : answers) {
			// A null text is appended as "null".
			sb.append(answer.getText()).append('|');
		}
		return sb.toString();
	}

	public void success(RobotMessage message) {
		// Null answers are dropped.
		if (message != null) {
			answers.add((InstanceMessage) message);
		}
	}

	public void success(List<? extends RobotMessage> messages) {
		for (RobotMessage message : messages) {
			success(message);
		}
	}

	public void failure(Throwable t) {
	}

	public void parse(RobotMessage message) {
		parsed.add((InstanceMessage) message);
	}
}
