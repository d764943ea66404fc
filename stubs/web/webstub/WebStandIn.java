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
 * Every request is logged with the file it looked for.
 * A host whose answer depends on the request gets a branch in answer(), handing on to its own class here.
 */
package webstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebStandIn {

	public static final int DEFAULT_PORT = 9080;

	/** the log, in the terminal's charset, so that the file names it shows can be copied */
	private static final PrintStream LOG = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
			Charset.forName(System.getProperty("native.encoding", "UTF-8")));

	private final File pages;

	private final Properties charsets = new Properties();

	private WebStandIn(File pages) throws IOException {
		this.pages = pages;
		File file = new File(pages, "charset.properties");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				charsets.load(in);
			}
		}
	}

	/**
	 * Starts the stand-in on port (0: a free one, see getAddress().getPort()); stop it with stop(0).
	 */
	public static HttpServer start(int port, File pages) throws IOException {
		WebStandIn web = new WebStandIn(pages);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", web::serve);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File pages = new File(args.length > 1 ? args[1] : "stubs/web/pages");
		start(port, pages);
		LOG.println("web stand-in on 127.0.0.1:" + port + ", pages in " + pages.getAbsolutePath());
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
			host = host.replaceFirst(":.*", "").toLowerCase();
			String charset = charsets.getProperty(host, "GBK");
			String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			if (!body.isEmpty()) {
				query = query.isEmpty() ? body : query + "&" + body;
			}
			String path = decode(uri.getRawPath() == null ? "" : uri.getRawPath().replace("+", "%2B"), charset);
			query = decode(query, charset);
			byte[] page = answer(host, path, query);
			LOG.println((page == null ? "404 " : "200 ") + uri + " -> " + new File(pages, name(host, path, query)));
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=" + charset);
			if (page == null) {
				page = "404 Not Found".getBytes(StandardCharsets.US_ASCII);
				exchange.sendResponseHeaders(404, page.length);
			} else {
				exchange.sendResponseHeaders(200, page.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		} catch (RuntimeException e) {
			e.printStackTrace(LOG);
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/**
	 * The page for host, path and query (both decoded), or null.
	 */
	private byte[] answer(String host, String path, String query) throws IOException {
		File file = new File(pages, name(host, path, query));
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
