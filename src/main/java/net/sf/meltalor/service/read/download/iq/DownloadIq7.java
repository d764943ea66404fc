/*
 * Reuses DownloadIq5's parsing on table cells of class q for questions and class a for answers.
 */
package net.sf.meltalor.service.read.download.iq;

/**
 * 下载网上的趣味智力题: <td class="q">题目</td><td class="a">答案</td>
 */
public class DownloadIq7 extends DownloadIq5 {

	public DownloadIq7() {
		super("http://www.tiku.example/index.htm", "<td class=\"q\">", "<td class=\"a\">");
	}
}
