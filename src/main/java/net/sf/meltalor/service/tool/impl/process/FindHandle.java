/*
 * Answers lookup commands whose text is split on spaces or commas. handle routes the second token
 * to one of three paths: a date-keyed history query, a person query through sqlDao, or
 * parseFindType, which classifies the token by pattern into a numeric type. Types 1–7 go to
 * getFindInfo, which builds a query string for one of four remote pages, downloads it, follows one
 * redirect link when the page asks for it, and hands the HTML to parseIP or parseCommon. Apart
 * from the help path, each path either overwrites the text of the incoming message and passes it
 * to callback.success, or throws IllegalArgumentException with a user-facing text.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

/**
 * 查询信息 查询IP,电话，邮编，地区，身份证，人物，历史等信息
 */
public class FindHandle extends AbstractRequestHandle
{
	protected static Logger logger = Logger.getLogger(FindHandle.class);

	// 地址
	private static final String IP_URL = "http://www.ip138.com/ips.asp";

	private static final String MOBILE_URL = "http://www.ip138.com:8080/search.asp";

	private static final String POST_URL = "http://www.ip138.com/post/search.asp";

	private static final String ID_URL = "http://qq.ip138.com/idsearch/index.asp";

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern
	 * yields month and day, e.g. 15 March becomes 0315, the same shape HISTORY_REGEXP accepts.
	 */
	private static ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("MMdd"));

	// 查询历史事件的命令参数
	private static final String HISTORY = "history";

	// 查询人物信息的命令参数
	private static final String PERSON = "person";

	// 手机号码
	private static final String MOBILE_REGEXP = "1[358]\\d{5,9}";

	// 邮政编码正则表达式
	private static final String ZIP_REGEXP = "\\d{6}";

	// 电话区码
	private static final String ZONE_REGEXP = "0\\d{2,3}";

	// 身份证号
	private static final String ID_REGEXP = "\\d{15}|\\d{18}|\\d{17}[xX]";

	// 历史事件
	private static final String HISTORY_REGEXP = "(0[1-9]|1[0-2])([0-2][0-9]|3[0-1])";

	/**
	 * Looked up by the bean name "sqlDao" when each instance is constructed, and shared by
	 * getPerson and getHistory.
	 */
	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) throws Throwable
	{
		// Splits on every single space or comma, so "find 1215" gives ["find","1215"]. commands[0]
		// is the command word and is never examined here.
		String[] commands = msg.getText().split(" |,");
		InstanceMessage message;
		if (commands.length == 1)
		{
			// With no argument, the message goes to helpHandle and callback.success is not called.
			helpHandle.sendHelp(msg, callback);
			return;
		}
		else if (HISTORY.equals(commands[1]))
		{
			message = getHistory(msg, commands);
		}
		else if (PERSON.equals(commands[1]) && commands.length > 2)
		{
			// "person" without a name falls through to parseFindType. It is ASCII and matches no
			// pattern there, so it gets 0 and the IllegalArgumentException below.
			message = getPerson(msg, commands);
		}
		else
		{
			int type = parseFindType(commands[1]);
			if (type < 1) // 不支持的类型参数
			{
				throw new IllegalArgumentException();
			}
			else if (type == 8) // MMdd: 历史上的这一天
			{
				// A bare MMdd token is rewritten as "<cmd> history MMdd", so getHistory validates
				// and queries it exactly like the explicit form.
				message = getHistory(msg, new String[] { commands[0], HISTORY, commands[1] });
			}
			else
			{
				message = getFindInfo(msg, commands[1], type);
			}
		}
		callback.success(message);
	}

	/**
	 * 解析根据类型判断查求命令<br>
	 */
	private int parseFindType(String find)
	{
		// Checks run in a fixed order and the first match wins; a token matching nothing keeps 0,
		// which handle rejects. Example: "1215" fails the IP check and the mobile pattern (1 must
		// be followed by 3, 5 or 8). It is also not two-byte text, not six digits, not a zone
		// (which needs a leading 0) and not an ID, so it matches the MMdd pattern and gets 8.
		int type = 0;
		if (checkIP(find))
		{
			type = 1;
		}
		else if (checkRegExp(find, MOBILE_REGEXP))
		{
			type = 2;
		}
		else if (checkChineseArea(find))
		{
			type = 3;
		}
		else if (checkRegExp(find, ZIP_REGEXP))
		{
			type = 4;
		}
		else if (checkRegExp(find, ZONE_REGEXP))
		{
			type = 6;
		}
		else if (checkRegExp(find, ID_REGEXP))
		{
			type = 7;
		}
		else if (checkRegExp(find, HISTORY_REGEXP))
		{
			type = 8;
		}
		return type;
	}

	/**
	 * 判断是否为IP
	 */
	private boolean checkIP(String ip)
	{

		try
		{
			String[] ipArray = ip.split("\\.");
			if (ipArray.length != 4)
			{
				return false;
			}
			for (int i = 0; i < 4; i++)
			{
				if (ipArray[i].length() == 0 || Integer.parseInt(ipArray[i]) > 255 || Integer.parseInt(ipArray[i]) < 0)
				{
					return false;
				}
			}
			return true;
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	/**
	 * 检查匹配正则表达式
	 */
	private boolean checkRegExp(String find, String regexp)
	{
		// matches() requires the whole string to fit, so "12345678" is not a zip even though it
		// contains six digits.
		Pattern p = Pattern.compile(regexp);
		Matcher m = p.matcher(find);
		return m.matches();
	}

	/**
	 * 检查是否是中文
	 */
	private boolean checkChineseArea(String find)
	{
		// 全部是两个字节一个字的，认为是中文，不支持全角图形字符，仅支持两字节字.
		if (find.length() >= 2 && find.getBytes(Charset.forName("GBK")).length == 2 * find.length())
		{
			// In GBK each Chinese character encodes to two bytes and ASCII to one. So "北京" gives 4
			// bytes for 2 characters and passes, while "a北" gives 3 bytes for 2 and fails.
			return true;
		}
		return false;
	}

	/**
	 * 获取人物信息
	 */
	private InstanceMessage getPerson(InstanceMessage msg, String[] commands)
	{
		// Only the first row is used when several match. The incoming message object is reused,
		// and its text is replaced by the Person's toString.
		List<Person> list = sqlDao.qryBySQLName("QRY_PERSON", new Object[] { commands[2] }, Person.class);

		if (list.size() == 0)
		{
			throw new IllegalArgumentException(new StringBuilder("非常抱歉,没有查到").append(commands[2]).append("的信息!")
					.toString());
		}
		else
		{
			Person person = list.get(0);
			msg.setText(person.toString());
		}

		return msg;
	}

	/**
	 * 获取某月份历史事件
	 */
	private InstanceMessage getHistory(InstanceMessage msg, String[] commands)
	{
		String date = "";
		// Length 2 means only the command and "history" were given; tokens after a date are
		// ignored.
		if (commands.length == 2)
		{
			// 如果没有输入参数，认为是当前日期.
			date = format.get().format(new Date());
		}
		else
		{
			// 如果后面有输入参数，认为是输入日期
			if (checkRegExp(commands[2], HISTORY_REGEXP))
			{
				date = commands[2];
			}
			else
			{
				throw new IllegalArgumentException("您输入的日期格式不正确.使用'MMDD'表示几月几日.");
			}
		}
		// Only the HISTORY column of the first returned row becomes the reply.
		List<Map<String, String>> list = sqlDao.qryBySQLName("QRY_HISTORY", new Object[] { date });
		if (list.size() == 0)
		{
			throw new IllegalArgumentException(new StringBuilder("没有查到").append(date).append("的历史信息,确定输入的参数是否正确")
					.toString());
		}
		else
		{
			msg.setText(list.get(0).get("HISTORY"));
		}
		return msg;
	}

	/**
	 * 以下内容用于解析IP138.COM的输出，生成查询语句和解析HTML结果
	 */
	private InstanceMessage getFindInfo(InstanceMessage msg, String find, int type) throws Throwable
	{
		// 首先是形成查询串，这是与各个URL 强相关的
		String link = POST_URL;
		// args is only set for types 1–7, the only ones handle passes here. Types 3 to 6 keep
		// POST_URL as the target page.
		String args = null;
		// 编码查询关健字
		find = URLEncoder.encode(find, "gb2312") + "&jdfwkey=dckse1";
		// The token is already gb2312-encoded and carries the fixed jdfwkey parameter, so each
		// branch only prepends its action and field. For example, type 4 with 123456 yields
		// action=zip2area&zip=123456&jdfwkey=dckse1.
		if (type == 1)
		{
			link = IP_URL;
			args = new StringBuilder("action=2&ip=").append(find).toString();
		}
		else if (type == 2)
		{
			link = MOBILE_URL;
			args = new StringBuilder("action=mobile&mobile=").append(find).toString();
		}
		else if (type == 3)
		{
			args = new StringBuilder("action=area2zip&area=").append(find).toString();
		}
		else if (type == 4)
		{
			args = new StringBuilder("action=zip2area&zip=").append(find).toString();
		}
		else if (type == 5)
		{
			args = new StringBuilder("action=area2zone&area=").append(find).toString();
		}
		else if (type == 6)
		{
			args = new StringBuilder("action=zone2area&zone=").append(find).toString();
		}
		else if (type == 7)
		{
			link = ID_URL;
			args = new StringBuilder("action=idcard&userid=").append(find).toString();
		}

		// 形成最终URL
		link = link + "?" + args;

		String html = StringHtml.downloadHtml(link);
		// 如果没有找到，自动跳转了一次，处理方式不太一样.
		if (html.indexOf("没有自动跳转") != -1)
		{
			// On a redirect page, the query string is taken from the first link, from its '?' up
			// to the closing quote. It is appended to POST_URL and fetched once more; a second
			// redirect is not followed.
			int index1 = html.indexOf("<a");
			index1 = html.indexOf("?", index1);
			int index2 = html.indexOf("\"", index1);
			link = POST_URL + html.substring(index1, index2);
			html = StringHtml.downloadHtml(link);
		}
		// Only IP results have their own layout; every other type shares parseCommon.
		if (type == 1)
		{
			return parseIP(msg, html);
		}
		else
		{
			return parseCommon(msg, html);
		}
	}

	/**
	 * 用于解析IP地址的查询结果<br>
	 */
	private InstanceMessage parseIP(InstanceMessage msg, String html)
	{
		int index1 = html.indexOf("您查询的IP");
		// 没有找到，返回.
		if (index1 == -1)
		{
			throw new IllegalArgumentException("您查询的数据不存在!");
		}
		index1 = html.indexOf("<tr>", index1);
		int index2 = html.indexOf("</tr>", index1);
		html = html.substring(index1, index2);

		String ret = null;
		// The result is the body of the first <li> in the first table row after the marker. The +4
		// skips the four characters of "<li>", and any markup inside is kept.
		index1 = html.indexOf("<li>");
		if (index1 != -1)
		{
			index2 = html.indexOf("</li>", index1);
			// 返回的时候不解析内部的其它HTML代码.
			ret = html.substring(index1 + 4, index2);
		}
		msg.setSingle(true);
		if (ret == null)
		{
			throw new IllegalArgumentException("您查询的数据不存在!");
		}
		else
		{
			msg.setText(ret);
		}
		return msg;
	}

	/**
	 * 解析返回的大多数服务的结果.<br>
	 */
	private InstanceMessage parseCommon(InstanceMessage msg, String html)
	{
		html = html.toLowerCase();// 为了查找方便，转小写为，在手机归属地查询时用于大小写不统一的问题.
		int index1 = html.indexOf("查询结果");
		// 没有找到，返回.
		if (index1 == -1)
		{
			throw new IllegalArgumentException("对不起，机器人没有找到结果");
		}

		// The reply spans from the first "<tr" after the marker up to the next "<a", so row
		// content after the first link is dropped.
		index1 = html.indexOf("<tr", index1);

		int index2 = html.indexOf("<a", index1);

		String ret = html.substring(index1, index2);

		// Row ends become CRLF before tags are stripped, so each row keeps its own line:
		// "<tr><td>x</td></tr><tr><td>y</td>" ends as "x\r\ny".
		ret = ret.replaceAll("</ *tr>", "\r\n");

		ret = ret.replaceAll("<.*?>", "");
		ret = ret.replaceAll("\t", " ");
		// Removes the indentation left at the start of each line.
		ret = ret.replaceAll("\r\n[ ]*", "\r\n");
		ret = ret.replaceAll("&nbsp;", "");
		ret = ret.trim();
		msg.setSingle(true);
		if (ret.length() == 0)
		{
			throw new IllegalArgumentException("对不起，机器人没有找到结果");
		}
		else
		{
			msg.setText(ret);
		}
		return msg;
	}

	public static void main(String[] args) throws Throwable
	{
		FindHandle handle = new FindHandle();
		// Manual run of a mobile lookup (type 2). getFindInfo ignores the message text and only
		// fills the message in and returns it.
		handle.getFindInfo(new InstanceMessage("", "", "find 北京"), "1591028403", 2);
	}
}
