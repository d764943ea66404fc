/*
 * Stand-in for the web sites that the handlers and downloaders read (their pages of 2008 are gone).
 * A small HTTP server that the programs reach as their HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>): it gets absolute-URI requests
 * (GET http://host/path?query, or POST with a form body, which counts as the query) and answers with a
 * page kept as a file, in the bytes of the real site (GBK sites in GBK), or 404 when it has none.
 *
 * The page of http://host/path?query is the file  <pages>/host/path@query :
 * - the path and the query are %-decoded (+ is a space in the query) in the host's charset; a path empty or
 *   ending in / gets "index"; with no query (and no form body) the file is just <pages>/host/path;
 * - a POST form body is the query, or follows the URL's query after a &;
 * - characters a file name can't hold (\ : * ? " < > | and / in the query) become _ .
 * Example: http://example.com/s.asp?city=%C9%CF%BA%A3&p=1 -> <pages>/example.com/s.asp@city=上海&p=1
 * The host's charset is its line in <pages>/charset.properties (host=charset); a host not there is GBK.
 * Every request is logged with the file it looked for (when run by main).
 * A host whose answer depends on the request gets a branch in answer(), handing on to its own class here:
 * UnicomGateway, SinaQuote; www.hongen.com's daily pages and jipiao.kuxun.cn's flight pages stand for every day.
 */
package webstub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class WebStandIn {

	public static final int DEFAULT_PORT = 9080;

	/** the log, in the terminal's charset, so that the file names it shows can be copied */
	static final PrintStream LOG = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
			Charset.forName(System.getProperty("native.encoding", "UTF-8")));

	private final File pages;

	private final Properties charsets = new Properties();

	private final ServerSocket server;

	/** where each request is logged: the terminal when run by main, nowhere when started by a test */
	private volatile PrintStream log;

	private WebStandIn(int port, File pages) throws IOException {
		this.pages = pages;
		File file = new File(pages, "charset.properties");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				charsets.load(in);
			}
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/**
	 * Starts the stand-in on 127.0.0.1:port (0: a free one, see getPort()); stop it with stop().
	 */
	public static WebStandIn start(int port, File pages) throws IOException {
		WebStandIn web = new WebStandIn(port, pages);
		new Thread(web::accept, "web stand-in").start();
		return web;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File pages = new File(args.length > 1 ? args[1] : "stubs/web/pages");
		start(port, pages).log = LOG;
		LOG.println("web stand-in on 127.0.0.1:" + port + ", pages in " + pages.getAbsolutePath());
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	/**
	 * One request (GET http://host/path?query HTTP/1.1, its headers, a body of Content-Length), one answer.
	 */
	private void serve(Socket socket) {
		try (socket) {
			serve(new BufferedInputStream(socket.getInputStream()), new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace(LOG);
		}
	}

	private void serve(InputStream in, OutputStream out) throws IOException {
		// The method is not looked at: GET, POST and HEAD all get the page with its body, unlike a
		// real server, which sends no body to HEAD.
		String[] request = line(in).split(" ");
		String host = null;
		int length = 0;
		for (String header = line(in); !header.isEmpty(); header = line(in)) {
			String name = header.substring(0, header.indexOf(':')).trim();
			String value = header.substring(header.indexOf(':') + 1).trim();
			if (name.equalsIgnoreCase("Host")) {
				host = value;
			} else if (name.equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(value);
			}
		}
		String target = request[1];
		if (target.startsWith("http://")) {
			int slash = 7;
			while (slash < target.length() && "/?".indexOf(target.charAt(slash)) < 0) {
				slash++;
			}
			host = target.substring(7, slash);
			target = target.substring(slash);
		}
		host = host.replaceFirst(":.*", "").toLowerCase();
		String charset = charsets.getProperty(host, "GBK");
		String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
		String query = target.substring(path.length()).replaceFirst("^\\?", "");
		// Only a Content-Length body is read; a chunked request body, which HTTP/1.1 servers
		// accept, is left unread here.
		String body = new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
		if (!body.isEmpty()) {
			query = query.isEmpty() ? body : query + "&" + body;
		}
		path = decode(path.replace("+", "%2B"), charset);
		query = decode(query, charset);
		byte[] page = answer(host, path, query);
		if (log != null) {
			log.println((page == null ? "404 " : "200 ") + "http://" + host + path + (query.isEmpty() ? "" : "?" + query)
					+ " -> " + new File(pages, name(host, path, query)));
		}
		String status = page == null ? "404 Not Found" : "200 OK";
		if (page == null) {
			page = status.getBytes(StandardCharsets.US_ASCII);
		}
		// Every answer is text/html in the host's charset and closes the connection, whatever type
		// the real site sends for that page.
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=" + charset + "\r\nContent-Length: "
				+ page.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(page);
		out.flush();
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n' && b != -1; b = in.read()) {
			bytes.write(b);
		}
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).trim();
	}

	/**
	 * The page for host, path and query (both decoded), or null.
	 */
	private byte[] answer(String host, String path, String query) throws IOException {
		if (host.equals(UnicomGateway.HOST)) {
			return UnicomGateway.answer(pages, path, query);
		}
		if ("hq.sinajs.cn".equals(host)) {
			return SinaQuote.answer(pages, path);
		}
		byte[] page = read(name(host, path, query));
		// www.hongen.com has a page a day (/eng/daily/<type>/<MMdd><type>.htm): a day without its own is the MMdd one
		if (page == null && host.equals("www.hongen.com")) {
			page = read(name(host, path.replaceFirst("/\\d{4}(\\w+\\.htm)$", "/MMdd$1"), query));
		}
		// jipiao.kuxun.cn has a page a flight day: a day without its own is the yyyy-MM-dd one
		if (page == null && host.equals("jipiao.kuxun.cn")) {
			page = read(name(host, path, query.replaceFirst("date=[\\d-]+", "date=yyyy-MM-dd")));
		}
		return page;
	}

	private byte[] read(String name) throws IOException {
		File file = new File(pages, name);
		if (!file.isFile() || !file.getCanonicalPath().startsWith(pages.getCanonicalPath() + File.separator)) {
			return null;
		}
		return Files.readAllBytes(file.toPath());
	}

	private static String name(String host, String path, String query) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (path.endsWith("/")) {
			path += "index";
		}
		String name = host + path.replaceAll("[\\\\:*?\"<>|]", "_");
		return query.isEmpty() ? name : name + "@" + query.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/**
	 * %XX and + decoded to bytes, other characters taken as bytes (a raw GBK form body stays itself); read in charset.
	 */
	private static String decode(String text, String charset) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+') {
				bytes.write(' ');
			} else {
				bytes.write(c);
			}
		}
		return new String(bytes.toByteArray(), Charset.forName(charset));
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}
}
