/*
 * Fetches the files listed in an XML document. download(String) parses the file with SAXBuilder
 * and hands the root to download(Element), which walks every element depth-first. For each element
 * that has a src attribute, it copies SERVER plus src into OUTPUT_PATH. Each copy runs on the
 * calling thread through DownloadThread.downloadFromServer, and a file already on disk is skipped.
 */
package net.sf.meltalor.service.game.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DownloadMusic {
	private static String SERVER = "http://www.2vmm.cn/mtv/";

	private static String OUTPUT_PATH = "c:/music/";

	private Executor executor = new ThreadPoolExecutor(1, 1, 10000,
			TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10000));

	public void download(String xmlFile) throws FileNotFoundException,
			JDOMException, IOException {
		// read server path
		SAXBuilder sb = new SAXBuilder();
		Document doc = sb.build(new FileInputStream(xmlFile));
		Element root = doc.getRootElement();
		download(root);
	}

	public void download(Element e) throws IOException {
		String src = e.getAttributeValue("src");
		if (src != null) {
			DownloadThread dt = new DownloadThread(src);
			dt.downloadFromServer(src);
		}
		List<Element> list = e.getChildren();
		for (Element t : list) {
			download(t);
		}
	}

	private class DownloadThread implements Runnable {
		private String src;

		public DownloadThread(String src) {
			this.src = src;
		}

		public void run() {
			try {
				downloadFromServer(src);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void downloadFromServer(String src) throws IOException {
			System.out.println(SERVER + src);
			// The local name is the text after the first '='. For src "p?id=a.mp3" it is "a.mp3";
			// with no '=', indexOf gives -1, so the whole src is used.
			String fileName = src.substring(src.indexOf("=") + 1);
			File file = null;
			FileOutputStream os = null;
			InputStream in = null;
			try {
				// OUTPUT_PATH is joined by plain concatenation, so it must end with a path
				// separator.
				file = new File(OUTPUT_PATH + fileName);
				if (file.exists()) {
					return;
				}
				URL url = new URL(SERVER + src);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				in = connection.getInputStream();
				os = new FileOutputStream(file);
				int b;
				// Copies one byte per read call until the end of the stream.
				while ((b = in.read()) != -1) {
					os.write(b);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				if (os != null) {
					os.close();
				}
				file.delete();
			} finally {
				if (os != null) {
					os.close();
				}
				if (in != null) {
					in.close();
				}
			}
		}
	}

	public static void main(String[] args) throws FileNotFoundException, JDOMException, IOException {
		// args[0] is the XML file. An optional args[1] replaces the output directory before any
		// download starts.
		if (args.length > 1) {
			OUTPUT_PATH = args[1];
		}
		new DownloadMusic().download(args[0]);
	}

}
