/*
 * Translates the text after the command word and replies with one message per result.
 * searchTranslate first downloads a search-results page for the gb2312-encoded words, and
 * parseTranslate pulls out a Chinese and an English explanation block. Only when that yields
 * nothing does googleTranslateText call the Translate library. Each result string goes into a
 * clone of the incoming message marked single, and the list is passed to callback.success.
 */
package net.sf.meltalor.service.tool.impl.process;

import com.google.api.translate.Language;
import com.google.api.translate.Translate;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

/**
 * 处理百度翻译<br>
 */
public class FyHandle implements RequestHandle
{
	protected static Logger logger = Logger.getLogger(FyHandle.class);

	private static final String PREFIXURL = "http://www.baidu.com/baidu?gb2312=ie&ct=1048576&word=";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) throws IOException
	{
		callback.success(translate(msg));
	}

	public List<InstanceMessage> translate(InstanceMessage msg) throws IOException
	{
		int index = msg.getText().indexOf(' ');
		if (index == -1)
		{
			index = msg.getText().indexOf(',');
		}
		if (index == -1)
		{
			throw new IllegalArgumentException();
		}
		String words = msg.getText().substring(index + 1).trim();
		List<String> ret = searchTranslate(words);
		List<InstanceMessage> list = new ArrayList<InstanceMessage>();
		for (String s : ret)
		{
			// Cloning keeps the incoming message's other fields while letting each reply carry its
			// own text.
			InstanceMessage message = (InstanceMessage) msg.clone();
			message.setText(s);
			message.setSingle(true);
			list.add(message);
		}
		return list;
	}

	/**
	 * 先查百度翻译，查不到再用谷歌翻译
	 */
	public List<String> searchTranslate(String word) throws IOException
	{
		String url = PREFIXURL + URLEncoder.encode(word, "gb2312");
		String html = StringHtml.downloadHtml(url, "gbk");
		List<String> ret = parseTranslate(html);
		// An empty list from both sources becomes an IllegalArgumentException, so callers never
		// receive an empty result.
		if (ret.size() == 0)
		{
			ret = googleTranslateText(word);
		}
		if (ret.size() == 0)
		{
			throw new IllegalArgumentException("抱歉没有查到翻译结果!");
		}
		return ret;
	}

	private List<String> parseTranslate(String htmlText)
	{
		List<String> list = new ArrayList<String>();
		try
		{
			// 首先是除去尾部，来自互联网的垃圾信息
			int index = htmlText.indexOf("以下结果来自互联网");
			if (index != -1)
			{
				htmlText = htmlText.substring(0, index);
			}

			int index_e1 = htmlText.indexOf("<div id=\"en\">");
			int index_c1 = htmlText.indexOf("<div id=\"cn\">");

			// 然后是JS的脚本，
			index = htmlText.indexOf("<script type=\"text/javascript\">", Math.max(index_e1, index_c1) + 1);
			// The script search starts just after the later of the two div starts, so the cut
			// never removes a block that begins before it.
			if (index != -1)
			{
				htmlText = htmlText.substring(0, index);
			}
			// When both exist, the Chinese block runs from its div up to the English div. In each
			// block the span from the cnc/enc div to the explain div is removed, keeping the
			// heading before it and the explanation after. If either marker is missing, the list
			// gathered so far is returned at once, so a malformed Chinese block also skips the
			// English one.
			if (index_c1 != -1)
			{
				String content = null;
				if (index_e1 != -1)
				{
					content = htmlText.substring(index_c1, index_e1);
				}
				else
				{
					content = htmlText.substring(index_c1);
				}

				int index1 = content.indexOf("<div id=\"cnc\">");
				int index2 = content.indexOf("<div class=\"explain\">", index1);
				if (index1 == -1 || index2 == -1)
				{
					return list;
				}

				content = content.substring(0, index1) + content.substring(index2);
				// 解析其它HTML字符
				content = StringHtml.parseHtmlForFy(content);
				list.add(content);
			}
			if (index_e1 != -1)
			{
				String content = htmlText.substring(index_e1);
				int index1 = content.indexOf("<div id=\"enc\">");
				int index2 = content.indexOf("<div class=\"explain\">", index1);
				if (index1 == -1 || index2 == -1)
				{
					return list;
				}

				content = content.substring(0, index1) + content.substring(index2);
				// 解析其它HTML字符
				content = StringHtml.parseHtmlForFy(content);
				list.add(content);
			}
		}
		catch (Exception ex)
		{
			// An exception while slicing is only logged; results added before it are still
			// returned.
			logger.error(ex);
		}
		return list;
	}

	public List<String> googleTranslateText(String words)
	{
		List<String> list = new ArrayList<String>();
		try
		{

			Language src, dest;
			src = Language.CHINESE_SIMPLIFIED;
			dest = Language.ENGLISH;
			// Byte count equals character count only when every character is a single byte in the
			// platform default charset. Such input is taken as English and translated to
			// simplified Chinese; anything else goes the other way.
			if (words.getBytes().length == words.length())
			{
				src = Language.ENGLISH;
				dest = Language.CHINESE_SIMPLIFIED;
			}
			Translate.setHttpReferrer("http://robot-host.example");
			String translatedText = Translate.execute(words, src, dest);
			list.add(translatedText);
		}
		catch (Exception ex)
		{
			// A failure leaves the list empty, which searchTranslate then turns into its error.
			ex.printStackTrace();
		}
		return list;
	}

	public static void main(String[] args) throws Throwable
	{
		// Manual run that prints the translation of a sample English sentence.
		FyHandle handle = new FyHandle();
		System.out.println(handle.translate(new InstanceMessage("", "", "fy I am a student")));
	}

}
