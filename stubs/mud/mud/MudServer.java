/*
 * Stand-in for a MUD game server (侠客行, 海洋2007), which the game service reaches over telnet
 * (service/game/impl/process/TelnetSession). A plain telnet server on one port: it refuses every telnet option,
 * greets, answers look and quit from one small room, and echoes any other line; in GBK, with colours and a
 * hh:mm:ss> prompt as a MUD writes them. One program per port: MudServer <port> [<name>].
 */
package mud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MudServer implements Runnable {

	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;

	private static final String ROOM = "\033[1;36m客栈\033[0m - \r\n"
			+ "    这是一家小客栈,南来北往的侠客都在这里歇脚。店小二在桌椅间忙个不停。\r\n"
			+ "    这里明显的出口是 \033[1;33meast\033[0m 和 \033[1;33mnorth\033[0m。\r\n"
			+ "  店小二(Xiao er)\r\n";

	private final ServerSocket server;

	private final String name;

	public MudServer(int port, String name) throws IOException {
		this.server = new ServerSocket(port);
		this.name = name;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						play(socket);
					}
				}).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void play(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			write(out, "\033[1;32m欢迎来到" + name + "(MUD替身服务器)\033[0m\r\n" + ROOM);
			String line;
			while ((line = readLine(in, out)) != null) {
				line = line.trim();
				if (line.equals("quit")) {
					write(out, "欢迎下次再来" + name + "!\r\n");
					break;
				} else if (line.equals("look") || line.equals("l")) {
					write(out, ROOM);
				} else if (line.length() > 0) {
					write(out, line + "\r\n");
				}
			}
			socket.close();
		} catch (IOException e) {
			// the player went away
		}
	}

	private void write(OutputStream out, String text) throws IOException {
		String prompt = new SimpleDateFormat("HH:mm:ss").format(new Date()) + ">";
		out.write((text + prompt).getBytes("GBK"));
		out.flush();
	}

	// one line of text; telnet commands are taken out, every option asked for is refused
	private String readLine(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == IAC) {
				int cmd = in.read();
				if (cmd == DO || cmd == WILL) {
					out.write(new byte[] {(byte) IAC, (byte) (cmd == DO ? WONT : DONT), (byte) in.read()});
					out.flush();
				} else if (cmd == DONT || cmd == WONT) {
					in.read();
				} else if (cmd == SB) {
					while ((b = in.read()) != -1 && !(b == IAC && in.read() == SE)) {
					}
				} else if (cmd == IAC) {
					line.write(cmd);
				}
			} else if (b == '\n') {
				return line.toString("GBK");
			} else if (b != '\r' && b != 0) {
				line.write(b);
			}
		}
		return line.size() > 0 ? line.toString("GBK") : null;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9083;
		String name = args.length > 1 ? args[1] : "MUD";
		MudServer server = new MudServer(port, name);
		System.out.println(name + " MUD stand-in listening on port " + server.getPort());
		server.run();
	}
}
