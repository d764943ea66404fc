/*
 * Reuses DownloadIq5's parsing with 问： and 答： as the question and answer marks.
 */
package net.sf.meltalor.service.read.download.iq;

/**
 * 下载网上的智力问答: 问：题目<br>答：答案<br>
 */
public class DownloadIq6 extends DownloadIq5 {

	public DownloadIq6() {
		super("http://www.zhili.example/iq.htm", "问：", "答：");
	}
}
