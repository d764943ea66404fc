/*
 * Wraps one telnet connection to a MUD server. connect negotiates VT100 terminal type, echo and
 * suppress-go-ahead options, then starts a reader thread that appends decoded server text to a
 * shared buffer. send writes one command line and records the message and callback used for
 * replies. callback, called from a polling thread, drains the buffer, strips ANSI color codes and
 * clock prompts, and delivers the text as a clone of the recorded message.
 */
package net.sf.meltalor.service.game.impl.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.log4j.Logger;

public class TelnetSession {
	protected static Logger logger = Logger.getLogger(TelnetSession.class);
	private TelnetClient tc = new TelnetClient();
	private OutputStream outstr;
	private ResponseCallback callback;
	private InstanceMessage message;
	/**
	 * Guarded by its own monitor, both by the reader thread that appends and by callback, which
	 * drains it.
	 */
	private StringBuffer response = new StringBuffer();
	
	/**
	 * 
	 * <br><b>功能：</b>使用显示似的回调对象
	 * @param callback
	 */
	public synchronized void setCallback(ResponseCallback callback){
		this.callback = callback;
	}
	
	/**
	 * 
	 * <br><b>功能：</b>共享处理请求message对象, 处理填充后使用回调对象
	 * @param message
	 */
	public synchronized void setMessage(InstanceMessage message){
		this.message = message;
	}
	
	public boolean isConnected(){
		if(tc == null){
			return false;
		}
		return tc.isConnected();
	}
	
	/**
	 * Any failure, including option or connect errors, is rethrown as IOException so callers
	 * handle one type.
	 */
	public void connect(String remoteip, int remoteport) throws IOException{
		try {
			TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler("VT100",
					false, false, true, false);
			EchoOptionHandler echoopt = new EchoOptionHandler(true, false,
					true, false);
			SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true,
					true, true, true);

			tc.addOptionHandler(ttopt);
			tc.addOptionHandler(echoopt);
			tc.addOptionHandler(gaopt);

			tc.connect(remoteip, remoteport);

			outstr = tc.getOutputStream();
			// The reader thread lives until the server stream ends, then disconnects the client.
			ReadResponse readResponse = new ReadResponse(tc.getInputStream());
			Thread reader = new Thread(readResponse);
			reader.start();
		} catch (Exception e) {
			logger.error(e, e);
			throw new IOException(e);
		}
	}
	
	public void disconnect() throws IOException{
		tc.disconnect();
	}
	
	/**
	 * 
	 * <br><b>功能：</b>使用callback回调
	 * @param msg
	 * @param callback
	 * @throws IOException
	 */
	public synchronized void send(InstanceMessage msg, ResponseCallback callback) throws IOException{
		this.callback = callback;
		this.message = msg;
		String command = msg.getText();
		// Drops everything up to the first space: "xkx look" becomes "look\r\n". With no space,
		// indexOf gives -1, so the whole text is sent.
		command = command.substring(command.indexOf(" ") + 1);
		command += "\r\n";
		// The platform default charset is used here, matching the default-charset reader on the
		// input side.
		outstr.write(command.getBytes());
		outstr.flush();
	}
	
	/**
	 * telnet会话接收到的响应
	 */
	private class ReadResponse implements Runnable {

		private InputStream instr;

		public ReadResponse(InputStream instr) {
			this.instr = instr;
		}

		public void run() {
			try {
				char[] buff = new char[1024];
				int ret_read = 0;
				// 字符跨两次读取时不被拆开
				Reader reader = new InputStreamReader(instr);

				do {
					// Returns up to 1024 chars, or -1 at end of stream, which ends the loop. A
					// zero-length read appends nothing.
					ret_read = reader.read(buff);
					if (ret_read > 0) {
						flushResponse(new String(buff, 0, ret_read));
					}
				} while (ret_read >= 0);
			} catch (Exception e) {
				logger.error(e, e);
			}
			// 读取结束,关闭连接.
			try {
				// 判断连接是否正常连接连接
				if (tc != null && tc.isConnected()) {
					tc.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}
	
	/**
	 * 完成响应内容填充
	 * @param in
	 */
	private void flushResponse(String in){
		synchronized(response){
			response.append(in);
		}
	}
	
	/**
	 * 从调度线程中调用处理响应消息
	 */
	public void callback(){
		String text = null;
		synchronized(response){
			// Nothing is sent before the first message is stored or while the buffer is empty.
			if(message == null || response.length() == 0){
				return;
			}
			text = response.toString();
			// The buffer is copied and cleared under the same lock, so text the reader appends
			// meanwhile is kept for the next round.
			response.delete(0, response.length());
		}
		//正则表达式处理掉颜色指令
		text = text.replaceAll("\033\\[\\d{0,3}(;\\d{1,2}){0,2}[a-zA-Z]", ""); 
		//删除输出时间指令
		text = text.replaceAll("[0-2][0-9](:[0-5][0-9]){2}>", "");
		// Pads parentheses, so "(north)" becomes "( north )".
		text = text.replaceAll("\\(", "( ");
		text = text.replaceAll("\\)", " )");
		text = text.trim();
		//放过空行
		if(text.length() == 0){
			return;
		}
		// The reply is a clone of the stored message carrying the new text, sent through the most
		// recently set callback.
		InstanceMessage msg = (InstanceMessage)message.clone();
		msg.setText(text);
		callback.success(msg);
	}
}
