/*
 * Connects to the dispatcher at the dispatcher_ip and dispatcher_port properties and runs two
 * workers on the executor over that socket. ReadResponse gathers lines until
 * RobotMessage.parseMessage yields a message, then pushes it with Queue.pushResponse. SendRequest
 * pops requests with Queue.popRequest and writes their send strings. Both loops share the
 * isRunning flag; the reader ends on end of stream or a SocketException, and the writer ends when
 * PrintWriter reports an error.
 */
package net.sf.meltalor.msn.impl.msg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;
import java.util.concurrent.Executor;

import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.impl.Queue;

import org.apache.log4j.Logger;

public class ServicesSession implements Runnable {
	protected static Logger logger = Logger.getLogger(ServicesSession.class);
	
	private static final String DISPATCHER_IP = "dispatcher_ip";
	
	private static final String DISPATCHER_PORT = "dispatcher_port";
	
	private Executor executor;
	
	private Socket socket;
	
	private boolean isRunning = true;
	
	private Properties properties;
	
	public ServicesSession(Executor executor, Properties props) {
		this.executor = executor;
		properties = props;
	}
	

	public void run() {
		
		// The connection is made on the executor thread running this task, not in the constructor.
		socket = connect(properties.getProperty(DISPATCHER_IP), properties.getProperty(DISPATCHER_PORT));
		
		executor.execute(new ReadResponse(socket));
		executor.execute(new SendRequest(socket));
	}
	
	
	/**
	 * A bad port or a failed connection is logged and yields null.
	 */
	private Socket connect(String ip, String port) {
		try {
			return new Socket(ip, Integer.parseInt(port));
		}catch (Exception ex) {			
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}
	

	private class ReadResponse implements Runnable {
		
		private Socket socket;

		public ReadResponse(Socket socket) {
			this.socket = socket;
		}
		
		public void run() {
			
			try {
				
				StringBuffer content = new StringBuffer();

				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				while (isRunning) {

					try {

						String line = in.readLine();
						
						// end of stream: the dispatcher closed the connection
						if (line == null) {
							socket.close();
							break;
						}
						
						content.append(line);
						// readLine strips the line terminator, so "\r\n" is put back before
						// parsing.
						content.append("\r\n");
						
						// The buffer grows across lines and is parsed after each one. A null
						// result means the message is not complete yet, so the next line is read.
						RobotMessage msg = RobotMessage.parseMessage(content);
						if (msg == null) {
							continue;
						}						

						Queue.pushResponse(msg);
						
					} catch (Throwable t) {
						logger.error(t.getMessage(), t);
						
						// Only a SocketException closes the socket and ends the reader; other
						// errors are logged and reading goes on.
						if (t instanceof SocketException) {
							try {
								socket.close();
								
							}catch (IOException ex) {
								logger.error(ex.getMessage(), ex);
							}
							break;
						}
					}
				}
			}catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
			
		}
		
	}
	
	private class SendRequest implements Runnable {
		
		private Socket socket;

		public SendRequest(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			

			try {
				PrintWriter out = new PrintWriter(socket.getOutputStream());
				
				while(isRunning) {
					
					try {
						RobotMessage msg = Queue.popRequest();
						
						// Writes and flushes one request at a time, so each is flushed before the
						// next is popped.
						out.write(msg.toSendString());
						out.flush();
						
						// PrintWriter keeps its write errors: the connection to the dispatcher is broken
						if (out.checkError()) {
							logger.error("connection to the dispatcher broken, not sent: " + msg);
							break;
						}
					
					}catch(Exception ex) {
						// Other exceptions are logged, and the loop continues with the next
						// request.
						logger.error(ex.getMessage(), ex);
					}					
					
				}

			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
			
		}
		
	}	

}
