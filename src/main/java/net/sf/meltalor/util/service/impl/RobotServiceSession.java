/*
 * Connects to a dispatcher whose host and port come from the properties, then gives the executor
 * two workers that share the socket and the isRunning flag. The reader turns incoming lines into
 * messages for the request queue, and the sender writes messages from the response queue back to
 * the socket. Registration is queued only after both workers are started, so each register message
 * travels out through the sender like any other response. Each worker ends on its own when its
 * side of the connection fails.
 */
package net.sf.meltalor.util.service.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;
import java.util.concurrent.Executor;

import net.sf.meltalor.util.message.RegisterMessage;
import net.sf.meltalor.util.message.RobotMessage;

import org.apache.log4j.Logger;

/**
 * 具体Session会话里的工作
 *
 */
public class RobotServiceSession implements Runnable {

    protected static Logger logger = Logger.getLogger(RobotServiceSession.class);

    //分发服务器IP－-dispatcher_ip
    private static final String DISPATCHER_IP = "dispatcher_ip";

    //分发服务器端口--dispatcher_port
    private static final String DISPATCHER_PORT = "dispatcher_port";

    //注册类KEY: register_key
    private static final String REGISTER_KEY = "register_key";

    //组装好的Property实例
    private Properties properties;

    /**
     * Runs both long-lived workers, so a single-threaded executor would run the reader until the
     * connection ends before the sender ever starts.
     */
    private Executor executor;

    //具体的Socket连接
    private Socket socket;

    /**
     * 指示该服务是否停止，
     * 如果停止，所有Session会话的工作也会停止
     */
    private boolean isRunning = true;

    /**
     * The properties need dispatcher_ip and dispatcher_port, and may have register_key.
     */
    public RobotServiceSession(Executor executor, Properties properties) {
        this.executor = executor;
        this.properties = properties;
    }


    @Override
    public void run() {

        //通过参数connect socket
        socket = connect(properties.getProperty(DISPATCHER_IP), properties.getProperty(DISPATCHER_PORT));
        // connect returns null for any failure, so the session ends here instead of starting
        // workers without a socket.
        if (socket == null) {
            throw new IllegalStateException("cannot connect to the dispatcher");
        }

        //启动Session会话中接收请求服务
        executor.execute(new ReadRequest(socket));

        //启动Session会话中发送响应服务
        executor.execute(new SendResponse(socket));

        //注册
        register(properties.getProperty(REGISTER_KEY));
    }

    /**
     * 根据地址及端口创建Socket连接
     *
     * @param ip
     * @param port
     */
    private Socket connect(String ip, String port) {

        try {
            // A missing port makes parseInt throw, as does a value like "80a", and an unknown host
            // or a refused connection throws too; every case is logged below and turns into null.
            return new Socket(ip, Integer.parseInt(port));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * 注册该启动的类
     *
     * @param registerKey
     */
    private void register(String registerKey) {

        // 空，不注册
        if (registerKey == null) {
            return;
        }

        // Keys are split but not trimmed, so "a, ,b" sends "a" and "b", skips the blank middle
        // key, and "a, b" sends " b" with its leading space.
        String[] keys = registerKey.split(",");

        for (String key : keys) {

            if (!"".equals(key.trim())) {
                Queue.pushResponse(new RegisterMessage(key));
            }
        }
    }

    /**
     * 接收服务器推送过来的消息
     */
    private class ReadRequest implements Runnable {

        private Socket socket;

        public ReadRequest(Socket socket) {
            this.socket = socket;
        }

        public void run() {

            try {
                // Lines are appended across loop passes with their CRLF restored, and parseMessage
                // sees the whole buffer each time, so a message can span several lines; a null
                // result means keep reading.
                StringBuffer content = new StringBuffer();

                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                while (isRunning) {
                    try {
                        /**
                         * 1、从Socket流里读取推送过来的内容
                         * 2、解析出服务器传过来的消息，解析出最小化消息单位
                         *
                         */
                        String line = in.readLine();

                        // 流已结束，连接被对方关闭
                        if (line == null) {
                            // Closing here also makes the sender's next write fail, so its
                            // checkError test ends that loop too.
                            socket.close();
                            return;
                        }

                        content.append(line);
                        content.append("\r\n");
                        RobotMessage msg = RobotMessage.parseMessage(content);

                        if (msg == null) {
                            continue;
                        }

                        //放入请求队列中
                        Queue.pushRequest(msg);
                    } catch (Throwable t) {
                        // Only a SocketException ends the reader; any other failure, such as a
                        // parse error, is logged and reading goes on.
                        logger.error(t.getMessage(), t);

                        if (t instanceof SocketException) {
                            try {
                                socket.close();
                                return;
                            } catch (IOException e) {
                                logger.error(e, e);
                                return;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Reached when getInputStream fails, which ends the reader without closing the
                // socket.
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * 从响应队列中取出消息并发送给服务器
     */
    private class SendResponse implements Runnable {
        private Socket socket;

        public SendResponse(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                PrintWriter out = new PrintWriter(socket.getOutputStream());

                while (isRunning) {
                    try {
                        // Messages are written in the order popResponse returns them, register
                        // messages included.
                        RobotMessage msg = Queue.popResponse();
                        out.write(msg.toSendString());
                        out.flush();
                        // PrintWriter keeps the socket's errors to itself: the connection is gone
                        if (out.checkError()) {
                            // The failed message is only logged and never put back on the queue.
                            logger.error("connection to the dispatcher lost, not sent: " + msg);
                            return;
                        }

                    } catch (Exception e) {
                        // A failure on one message, such as in toSendString, is logged and the
                        // loop moves on to the next.
                        logger.error(e.getMessage(), e);
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }
}
