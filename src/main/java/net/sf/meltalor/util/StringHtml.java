/*
 * Turns HTML or XML markup into plain text and fetches page bodies through URLConnection. The
 * three parse methods are separate chains of regex replacements. In each chain, the rules that
 * turn tags into line breaks must run before the blanket tag strip, which removes the tags they
 * look for. Some downloadHtml overloads read lines with the platform default charset and drop line
 * terminators. The others collect raw bytes and decode them once with a charset the caller gives,
 * and the POST variants first write a body built by convertParam.
 */
package net.sf.meltalor.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

public final class StringHtml {	
	
	/**
	 * 去除html或者xml格式等文件中的元素，只保留纯文本
	 * @param html
	 * @return
	 */
	public static String parseHtml(String html) {
		// Lowercasing first lets every later pattern be written in lowercase only, but the
		// returned text is lowercase too.
		html = html.toLowerCase();
		// Removes spaces and tabs between adjacent tags, so "<td> <td>" becomes "<td><td>" and no
		// stray blank is left once the tags are stripped.
		html = html.replaceAll(">( |\t)*<", "><");
		html = html.replaceAll("</p>", "\r\n");
		html = html.replaceAll("</li>", "\r\n");
		html = html.replaceAll("</ *tr>", "\r\n");
		html = html.replaceAll("<br */>", "\r\n");
		// Drops numeric character references with exactly four digits, such as "&#1234;";
		// references of other lengths pass through.
		html = html.replaceAll("&#[0-9]{4}?;", "");
		// The reluctant match removes each tag up to its first '>'; since '.' does not match line
		// terminators, a tag broken across lines is left in place.
		html = html.replaceAll("<.*?>", "");
		html = html.replaceAll(" {2,}", " ");
		html = html.replaceAll("　", "");
		// This is a single non-overlapping pass, so three CRLFs in a row become two: the first
		// pair collapses to one and the third is kept.
		html = html.replaceAll("\r\n\r\n", "\r\n");
		html = html.replaceAll("\t", "");
		html = html.replaceAll("&nbsp;", "");
		html = html.replaceAll("&quot;", "\"");
		html = html.replaceAll("&gt;", ".");	
		return html;
	}
	
	/**
	 * 处理Html文件中的<div>,规定每个标签都要适配
	 * 去除html或者xml格式等文件中的元素，只保留纯文本
	 * @param html
	 * @return
	 */
	public static String parseHtmlForFy(String html) {
		html = html.toLowerCase();
		html = html.replaceAll("</p>", "\r\n");
		html = html.replaceAll("</ *tr>", "\r\n");
		// Both a plain "<br>" and, on the next line, any br form with attributes ending in "/>"
		// become a blank line.
		html = html.replaceAll("<br *>", "\r\n\r\n");
		html = html.replaceAll("<br.*?/>", "\r\n\r\n");
		
		html = html.replaceAll("</div>", "\r\n");
		html = html.replaceAll("&#[0-9]{4}?;", "");
		// Must run before the general strip on the next line, which would otherwise erase this div
		// without leaving the paragraph gap.
		html = html.replaceAll("<div class=\"explain\">", "\r\n\r\n");
		html = html.replaceAll("<.*?>", "");
		html = html.replaceAll(" {2,}", " ");
		html = html.replaceAll("　", "");
		html = html.replaceAll("\t", "");
		// After spaces have been collapsed, a line may start with one space or one full-width
		// space; these two steps remove it.
		html = html.replaceAll("\r\n ", "\r\n");
		html = html.replaceAll("\r\n　", "\r\n");
		html = html.replaceAll("\r\n\r\n", "\r\n");
		html = html.replaceAll("&nbsp;", "");
		html = html.replaceAll("&quot;", "\"");
		html = html.replaceAll("&gt;", ".");	
		// Any named entity still left after the specific ones above, two to six lowercase letters
		// long, is removed; the next step also drops "&nbsp" written without a semicolon.
		html = html.replaceAll("&[a-z]{2,6};", "");	
		html = html.replaceAll("&nbsp", "");	
		
		html = html.trim();
		return html;
	}
	
	/**
	 * 去除html或者xml格式等文件中的元素，只保留纯文本
	 * @param html
	 * @return
	 */
	public static String parseHtmlForHl(String html) {
		html = html.toLowerCase();
		// Existing CRLF pairs are removed first, so the only breaks in the result come from the
		// closing tags and br tags converted below; a lone LF is kept.
		html = html.replaceAll("\r\n", "");
		html = html.replaceAll("</p>", "\r\n");
		html = html.replaceAll("</ *tr>", "\r\n");
		html = html.replaceAll("<br *>", "\r\n");
		html = html.replaceAll("<br */>", "\r\n");
		html = html.replaceAll("</div>", "\r\n");
		html = html.replaceAll("&#[0-9]{4}?;", "");
		html = html.replaceAll("<.*?>", "");
		html = html.replaceAll(" {2,}", " ");
		html = html.replaceAll("　", "");
		html = html.replaceAll("\r\n ", "\r\n");
		html = html.replaceAll("\r\n　", "\r\n");
		html = html.replaceAll("\r\n\r\n", "\r\n");
		html = html.replaceAll("\t", "");
		html = html.replaceAll("&nbsp;", "");
		html = html.replaceAll("&quot;", "\"");
		html = html.replaceAll("&gt;", ".");
		html = html.trim();
		return html;
	}
	
	
	/**
	 * 下载httplink指向的网页的内容
	 * @param httpLink
	 * @return
	 * @throws IOException
	 */
	public static String downloadHtml(String httpLink) throws IOException {

		BufferedReader in = null;
		try {
			URL url = new URL(httpLink);
			// The reader built next gets no charset argument, so the bytes are decoded with the
			// platform default.
			URLConnection connection = url.openConnection();
			in = new BufferedReader(new InputStreamReader(connection
					.getInputStream()));
			StringBuffer html = new StringBuffer("");
			String line;
			// readLine strips each line terminator, so lines are appended back to back and the
			// result has no line breaks.
			while ((line = in.readLine()) != null) {
				html.append(line);
			}

			in.close();
			return html.toString();
		} catch (IOException ex) {
			// On a read failure, the reader is closed if it was opened and the same exception is
			// rethrown; a failure in new URL or openConnection leaves in null.
			if (in != null) {
				in.close();
			}
			throw ex;
		}
	}
	
	/**
	 * 下载httplink指向的网页的内容
	 * @param httpLink
	 * @param charset 网页编码
	 * @return
	 * @throws IOException
	 */
	public static String downloadHtml(String httpLink,String charset) throws IOException {

		DataInputStream in = null;
		try {
			URL url = new URL(httpLink);
			URLConnection connection = url.openConnection();
			in = new DataInputStream(connection.getInputStream());
			
			ByteArrayOutputStream html = new ByteArrayOutputStream();
		
			// The body is gathered as raw bytes in 1024-byte reads and decoded once at the end, so
			// a multibyte character split across two reads still decodes correctly and line breaks
			// are kept.
			byte[] b=new byte[1024];
			int count=0;
            while((count=in.read(b))!=-1){
            	html.write(b,0,count);
            }

			in.close();
			// An unsupported charset name makes toString throw UnsupportedEncodingException, an
			// IOException, which the catch below rethrows like a read error.
			return html.toString(charset);
			
		} catch (IOException ex) {
			if (in != null) {
				in.close();
			}
			throw ex;
		}
	}
	
	
	/**下载有post参数的连接
	 * @param httpLink 下载链接
	 * @param args 传递的fildname---filedvalue
	 * @param argCharset fildvalue在参数传递的时候使用的编码
	 * @return
	 * @throws IOException
	 */
	public static String downloadHtml(String httpLink,Map<String,String> args,String argCharset) throws IOException {		
		URL url = new URL(httpLink);
		URLConnection connection = url.openConnection();
		// Output must be enabled before getOutputStream is called; for an HTTP link this also
		// turns the request into a POST.
		connection.setDoOutput(true);
		
		OutputStreamWriter out=new OutputStreamWriter(
				new BufferedOutputStream(connection.getOutputStream()),argCharset);	
		// convertParam joins names and values as given, with no URL encoding; argCharset only
		// decides how those characters become bytes.
		out.write(convertParam(args));
		out.flush();
		// The body is closed before getInputStream, which sends the request and waits for the
		// response.
		out.close();
		
		BufferedReader in = new BufferedReader(new InputStreamReader(connection
				.getInputStream()));
		
		StringBuffer html = new StringBuffer("");
		try{
			String line;
			// As in the one-argument overload, lines are joined without separators and decoded
			// with the platform default charset.
			while ((line = in.readLine()) != null) {
				html.append(line);
			}
			return html.toString();
		}finally{
			// The finally block closes the reader whether the loop ends normally or throws.
			in.close();
		}		
	}
	
	/**下载有post参数的连接
	 * @param httpLink 下载链接
	 * @param args 传递的fildname---filedvalue
	 * @param argCharset fildvalue在参数传递的时候使用的编码
	 * @param htmlCharset fildvalue在网页编码
	 * @return
	 * @throws IOException
	 */
	public static String downloadHtml(String httpLink,Map<String,String> args,String argCharset,String htmlCharset) throws IOException {		
		URL url = new URL(httpLink);
		URLConnection connection = url.openConnection();
		connection.setDoOutput(true);
		
		OutputStreamWriter out=new OutputStreamWriter(
				new BufferedOutputStream(connection.getOutputStream()),argCharset);	
		out.write(convertParam(args));
		out.flush();
		out.close();
		
		// The response is read as bytes and decoded with htmlCharset, in the same way as the
		// two-argument overload.
		DataInputStream in = new DataInputStream(connection.getInputStream());
		
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		
		byte[] b=new byte[1024];
		int count=0;
		try{
			while((count=in.read(b))!=-1){
            	html.write(b,0,count);
            }
			return html.toString(htmlCharset);
		}finally{
			in.close();
		}		
	}
	
	/**下载有post参数有property的连接
	 * @param httpLink 下载链接
	 * @param args post 传递的fildname---filedvalue
	 * @param properties proerty  传递的fildname---filedvalue
	 * @param argCharset fildvalue在参数传递的时候使用的编码
	 * @param htmlCharset fildvalue在网页编码
	 * @return
	 * @throws IOException
	 */
	public static String downloadHtml(String httpLink,Map<String,String> args,Map<String,String> properties,
			String argCharset,String htmlCharset) throws IOException {		
		URL url = new URL(httpLink);
		URLConnection connection = url.openConnection();
		
		// Headers are set before setDoOutput and getOutputStream because a URLConnection rejects
		// request properties once it is connected; a null map adds none.
		if(properties!=null){
			for(Iterator<String> i=properties.keySet().iterator();i.hasNext();){
				String key=i.next();
				// setRequestProperty replaces any earlier value for the same key.
				connection.setRequestProperty(key,properties.get(key));
			}
		}		
		
		connection.setDoOutput(true);
		
		OutputStreamWriter out=new OutputStreamWriter(
				new BufferedOutputStream(connection.getOutputStream()),argCharset);	
		out.write(convertParam(args));
		out.flush();
		out.close();
		
		DataInputStream in = new DataInputStream(connection.getInputStream());
		
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		
		byte[] b=new byte[1024];
		int count=0;
		try{
			while((count=in.read(b))!=-1){
            	html.write(b,0,count);
            }
			return html.toString(htmlCharset);
		}finally{
			in.close();
		}		
	}
	
	/**
	 * Builds "name=value" pairs joined by '&' in the map's iteration order; for example {a=1, b=2}
	 * gives "a=1&b=2" once the trailing '&' is removed. A null or empty map gives "", and a null
	 * value is written as the text null.
	 */
	private static String convertParam(Map<String,String> args){
		StringBuffer sb=new StringBuffer();
		
		if(args==null){
			return sb.toString();
		}
		
		for(Iterator<String> i=args.keySet().iterator();i.hasNext();){
			String key=i.next();
			sb.append(key).append("=").append(args.get(key)).append("&");
		}
		
		// 去掉末尾多余的&
		if(sb.length()>0){
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}
}
