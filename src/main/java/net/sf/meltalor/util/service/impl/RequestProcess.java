/*
 * A dispatch loop takes requests from Queue and runs each one on the executor, using a handler
 * chosen by the factory. It turns handler results or exceptions into response messages on the
 * response queue. Each request gets its own callback bound to a clone of the request, which is
 * used to colour replies by business code and to build error replies.
 */
package net.sf.meltalor.util.service.impl;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.api.Help;
import net.sf.meltalor.util.service.api.HelpHandle;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.RequestHandleFactory;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class RequestProcess implements Runnable {

	public static final String COMMAND_ERROR = ":'(我糊涂了,不知道能为您提供什么服务,您可以发送?或help查看帮助";
	public static final String DIGIT_ERROR = "我现在还认不出您输入的数字格式:'(\r\n可以按我能理解格式输入吗";
	public static final String DATE_ERROR = "我现在还认不出你输入的日期格式!:'(\r\n可以按我能理解的格式输入吗";
	public static final String COLOR = "color";

	protected static Logger logger = Logger.getLogger(RequestProcess.class);

	private Properties properties;
	private Executor executor;
	private RequestHandleFactory factory;
	/**
	 * Maps each business code to an RGB colour; the constructor fills it once, and after that it
	 * is only read.
	 */
	private Map<String,Integer> colorMap = new HashMap<String,Integer>();

	public RequestProcess(Executor executor, Properties properties
		,RequestHandleFactory factory) {
		this.executor = executor;
		this.properties = properties;
		this.factory = factory;
		parseColorConfigure();
	}

	/**
	 * The property is a comma-separated list of code:hex pairs. For example, "a:FF0000,b:00FF00"
	 * maps "a" to 16711680. An entry without a colon, or with a value that is not hex, throws from
	 * the constructor.
	 */
	private void parseColorConfigure() {
		String colorConfigure = properties.getProperty(COLOR);
		if(colorConfigure == null) return ;
		String[] colors = colorConfigure.split(",");
		for (String color : colors) {
			String[] temp = color.split(":");
			colorMap.put(temp[0], Integer.parseInt(temp[1],16));
		}
	}

	/**
	 * Runs forever on one thread. Any Throwable for a single request, including a rejected
	 * execute, is logged, and the loop goes on.
	 */
	public void run() {
		while(true){
			try {
				RobotMessage msg = Queue.popRequest();
				// Messages of any other type are dropped.
				if (!(msg instanceof InstanceMessage))
					continue;
				executor.execute(new RequestTask((InstanceMessage) msg,
						new ResponseCallbackImpl((InstanceMessage)msg.clone())));
			}catch(Throwable t) {
			    logger.error(t.getMessage(), t);
			}
		}
	}

	/**
	 * 处理任务.
	 *
	 *
	 */
	private class RequestTask implements Runnable {

		private InstanceMessage msg;

		private ResponseCallback callback;

		public RequestTask(InstanceMessage msg,ResponseCallback callback) {
			this.msg = msg;
			this.callback = callback;
		}

		public void run() {
			try {
				// Any Throwable from choosing or running the handler becomes a failure reply
				// instead of ending the pool thread's task with an exception.
				RequestHandle requestHandle = factory.createRequestHandle(msg);
				requestHandle.handle(msg, callback);
			}catch(Throwable t) {
				callback.failure(t);
			}
		}

	}

	/**
	 * 消息响应回调.
	 *
	 *
	 */
	private class ResponseCallbackImpl implements ResponseCallback {

		/**
		 * Soft limit on merged text length. It is checked after appending, so one reply can go
		 * over it by up to one message's text.
		 */
		public static final int MAXIMUM = 1000;
		private HelpHandle helpHandle;
		private InstanceMessage request;

		public ResponseCallbackImpl(InstanceMessage request) {
			this.helpHandle = new HelpHandleImpl();
			this.request = request;
		}

		public void success(RobotMessage message) {
			if (message == null)
				return;
			// Replies without text are dropped. A colour of zero counts as unset and is replaced
			// by the business code's colour.
			if (message instanceof InstanceMessage) {
				InstanceMessage temp = (InstanceMessage) message;
				if (temp.getText() == null || temp.getText().length() == 0)
					return;
				if (temp.getColor() == 0)
					temp.setColor(getColor());
				temp.setRequest(false);
				Queue.pushResponse(message);
			} else {
				Queue.pushResponse(message);
			}
		}

		public void success(List<? extends RobotMessage> messages) {
			if (messages == null || messages.size() == 0)
				return;

			// Merges consecutive text replies into fewer messages, joining their texts with CRLF;
			// null entries and entries with null text are skipped.
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < messages.size(); i++) {
				// Entries that are not InstanceMessage are queued on their own, straight away.
				if (messages.get(i) != null && !(messages.get(i) instanceof InstanceMessage)) {
					Queue.pushResponse(messages.get(i));
					continue;
				}
				InstanceMessage temp = (InstanceMessage) messages.get(i);
				if (temp == null || temp.getText() == null)
					continue;
				temp.setRequest(false);
				if (text.length() > 0)
					text.append("\r\n");
				text.append(temp.getText());
				// Merging continues while the current entry is not the last, is not single, the
				// total length is at most MAXIMUM, and the next entry is non-null and has text.
				// Example: with "a", "b", "c" and none single, one message "a\r\nb\r\nc" goes out
				// in the third object; if "b" is single, "a\r\nb" goes out in the second object,
				// then "c".
				if (i != messages.size() - 1 && !temp.isSingle()
						&& text.length() <= MAXIMUM
						&& messages.get(i + 1) != null
						&& !(messages.get(i + 1) instanceof InstanceMessage && ((InstanceMessage) messages.get(i + 1)).getText() == null))
					continue;
				temp.setText(text.toString());
				if (temp.getColor() == 0)
					temp.setColor(getColor());
				Queue.pushResponse(temp);
				text.delete(0, text.length());
			}
		}

		private int getColor() {
			// Looks up the request's business code; 0 means no colour is configured, so the
			// reply's colour stays unset.
			Integer color = colorMap.get(request.getBizCode());
			if (color == null)
				return 0;
			return color;
		}

		/**
		 * Builds the error reply on the request clone, in red and marked single.
		 */
		public void failure(Throwable t) {
			request.setRequest(false);
			request.setColor(0xFF0000);
			request.setSingle(true);
			// NumberFormatException extends IllegalArgumentException, so it is excluded here and
			// reaches its own branch.
			if (t instanceof IllegalArgumentException && !(t instanceof NumberFormatException)) {
				String err = t.getMessage();
				// A message whose byte length in the default charset differs from its char length,
				// such as Chinese text under UTF-8, is shown to the user. A plain ASCII message is
				// replaced by the command's help text instead.
				if (err != null
						&& err.getBytes().length != err.length())
					request.setText(err);
				else {
					// getHelp may rewrite the clone's command id while it searches parent
					// commands.
					Help help = helpHandle.getHelp(request);
					request.setText(help == null ? COMMAND_ERROR : help.getHelpText());
				}
			} else if (t instanceof ParseException) {
				request.setText(DATE_ERROR);
			} else if (t instanceof NumberFormatException) {
				request.setText(DIGIT_ERROR);
			} else {
				request.setText(COMMAND_ERROR);
				// Only the unexpected exception types are logged.
				logger.error(t.getMessage(), t);
			}

			if (request.getName() != null) {
				request.setText(request.getText() + "\r\n\r\n您目前在[" + request.getName() + "]状态");
			}
			Queue.pushResponse(request);
		}

		public void parse(RobotMessage message) {
			// Puts the message on the response queue unchanged, skipping the text, colour and
			// reply-flag handling that success does.
			Queue.pushResponse(message);
		}

	}

}
