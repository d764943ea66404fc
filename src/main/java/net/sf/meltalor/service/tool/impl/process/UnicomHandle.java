/*
 * Runs a phone-account query for the sender and turns the reply into chat messages. The command's
 * second space-separated token is a service code. The phone number bound to the sender's contact
 * is looked up through a named SQL query. The number and the current month are posted,
 * GBK-encoded, to a gateway whose base URL comes from the UNICOM_SERVICE_LINK property. The
 * response must carry a success flag; the service code then picks one of four tag-scanning
 * parsers. Each parsed string goes back through callback.success as a clone of the request, and
 * every failure reaches the caller as an IllegalArgumentException whose text is meant for the
 * user.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

/**
 * @desc 联通查询请求处理器
 */
public class UnicomHandle extends AbstractRequestHandle {

	protected static final Logger logger = Logger
			.getLogger(UnicomHandle.class);

	/**
	 * Looked up once from the Spring bean "sqlDao" when the class initializes, and shared by every
	 * instance.
	 */
	private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance
			.getBean("sqlDao");
	
	private static Cache cache = (Cache) SpringInstance.getBean("cache");

	// 查询月份格式
	private static ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMM"));

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback)
			throws Throwable {
		List<InstanceMessage> messages = null;
		// Splits on single spaces, so the service code is the second token; two spaces in a row
		// put an empty string in that slot.
		String[] content = msg.getText().split(" ");
		if (content.length < 2) {
			throw new IllegalArgumentException("您输入的参数不正确");
		}
        // The result is null when the code is not one of the four that parse dispatches on, and
        // the callback then receives null.
        messages = unicom(msg, content[1]);
		callback.success(messages);
	}

	/**
	 * @desc 连接网关查询
	 * @param msg
	 *            消息
	 * @return 查询结果
	 */
	private List<InstanceMessage> unicom(InstanceMessage msg, String serviceCode) {
		// A null list propagates unchanged to the caller.
		List<String> list = unicom(msg.getContact(), serviceCode);
		if (list == null)
			return null;
		List<InstanceMessage> ret = new ArrayList<InstanceMessage>();
		for (String s : list) {
			// Each result string gets its own clone of the request, so only the text differs from
			// the incoming message.
			InstanceMessage temp = (InstanceMessage) msg.clone();
			temp.setText(s);
			ret.add(temp);
		}
		return ret;
	}

	/**
	 * @desc 联通查询请求
	 * @param contactEmail 用户jid
	 * @param serviceCode 服务类型
	 * @return 查询结果
	 */
	private List<String> unicom(String contactEmail, String serviceCode) {
		// 查询地址
		String url = getProperty("UNICOM_SERVICE_LINK", null);
		Map<String, String> args = new HashMap<String, String>();
		// Only the first row's USER_TEL is used, and any extra rows bound to the same contact are
		// ignored.
		List<Map> list = sqlDao.qryBySQLName("QRY_PHONE_BY_MSN",
				new Object[] { contactEmail });
		if (list.size() == 0) {
			throw new IllegalArgumentException("您还没有绑定联通手机号");
		}
		String tel = list.get(0).get("USER_TEL").toString();
		args.put("AccCode", tel);
		// The format is per thread because SimpleDateFormat keeps mutable state; "yyyyMM" yields
		// six digits, year then month.
		args.put("Month", format.get().format(new Date()));

		String html = "";
		try {
			// The encoded code is appended directly to the configured base, so the property value
			// must already end where the code belongs.
			url += URLEncoder.encode(serviceCode, "GBK");
			// 发起http请求
			html = StringHtml.downloadHtml(url, args, "GBK");
		} catch (Exception ex) {
			// Encoding and network errors alike collapse into this single user message.
			throw new IllegalArgumentException("访问网关失败");
		}

		// Success requires the literal text "<flag>1</flag>"; otherwise the text of the first msg
		// element becomes the exception message, for example "<msg>abc</msg>" throws "abc".
		if (html.indexOf("<flag>1</flag>") == -1) {
			int index0 = html.indexOf("<msg>");
			if (index0 == -1) {
				throw new IllegalArgumentException("网关调用失败");
			}
			// The ">" found from index0 is the one closing "<msg>" itself, so index0 lands on the
			// first character of the element text.
			index0 = html.indexOf(">", index0) + 1;
			int index1 = html.indexOf("<", index0);
			throw new IllegalArgumentException(html.substring(index0, index1));
		}
		return parse(html, serviceCode);
	}

	/**
	 * @desc 解析查询结果
	 * @param html 网页文本
	 * @param serviceCode 服务代码
	 * @return 查询结果列表
	 */
	private List<String> parse(String html, String serviceCode) {
		// Four codes are recognized, each with its own parser; any other code returns null rather
		// than throwing.
		if ("100001000300001".equals(serviceCode)) {
			return parseBalance(html);
		} else if ("100001000300002".equals(serviceCode)) {
			return parseBill(html);
		} else if ("100001000400001".equals(serviceCode)) {
			return parsePoint(html);
		} else if ("100001000200002".equals(serviceCode)) {
			return parseService(html);
		}
		return null;
	}

	/**
	 * @desc 解析余额查询结果
	 */
	private List<String> parseBalance(String html) {
		List<String> list = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		// Each field uses the same scan: find the opening tag, step past its '>', then take the
		// text up to the next '<'.
		int index0 = html.indexOf("<Charges>");
		index0 = html.indexOf(">", index0) + 1;
		int index1 = html.indexOf("<", index0);
		sb.append("实时话费:").append(html.substring(index0, index1)).append("\r\n");
		// The search resumes after the Charges value, so Balance must appear after Charges in the
		// response.
		index0 = html.indexOf("<Balance>", index1);
		index0 = html.indexOf(">", index0) + 1;
		index1 = html.indexOf("<", index0);
		sb.append("余额:").append(html.substring(index0, index1)).append("\r\n");
		list.add(sb.toString());
		return list;
	}

	/**
	 * @desc 解析详单查询结果
	 */
	private List<String> parseBill(String html) {
		List<String> list = new ArrayList<String>();
		// Emits one numbered string per Item, for example two items with CostName/CostAmt A/1.00
		// and B/2.00 give "1.A:1.00" and "2.B:2.00".
		int index0 = html.indexOf("<Item");
		int index1;
		int count = 1;
		while (index0 != -1) {
			StringBuffer sb = new StringBuffer();
			sb.append(count + ".");
			count++;
			index0 = html.indexOf("<CostName>", index0);
			index0 = html.indexOf(">", index0) + 1;
			index1 = html.indexOf("<", index0);
			sb.append(html.substring(index0, index1)).append(":");

			index0 = html.indexOf("<CostAmt>", index1);
			index0 = html.indexOf(">", index0) + 1;
			index1 = html.indexOf("<", index0);
			sb.append(html.substring(index0, index1));

			list.add(sb.toString());

			// Cutting the text at the end of the amount makes the next "<Item" search start after
			// the current item; all indices restart from zero in the shortened string.
			html = html.substring(index1);
			index0 = html.indexOf("<Item");
		}
		return list;
	}

	/**
	 * @desc 解析积分查询结果
	 */
	private List<String> parsePoint(String html) {
		// Builds one string with six CRLF-terminated lines; each search starts at the end of the
		// previous value, so the tags must come in this order.
		List<String> list = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		int index0 = html.indexOf("<EndDate>");
		index0 = html.indexOf(">", index0) + 1;
		int index1 = html.indexOf("<", index0);
		sb.append("可用截至时间:").append(html.substring(index0, index1)).append(
				"\r\n");

		index0 = html.indexOf("<MayUse>", index1);
		index0 = html.indexOf(">", index0) + 1;
		index1 = html.indexOf("<", index0);
		sb.append("可用积分:").append(html.substring(index0, index1)).append("\r\n");

		index0 = html.indexOf("<All>", index1);
		index0 = html.indexOf(">", index0) + 1;
		index1 = html.indexOf("<", index0);
		sb.append("例行累计积分:").append(html.substring(index0, index1)).append(
				"\r\n");

		index0 = html.indexOf("<Used>", index1);
		index0 = html.indexOf(">", index0) + 1;
		index1 = html.indexOf("<", index0);
		sb.append("累计使用积分:").append(html.substring(index0, index1)).append(
				"\r\n");
		
		index0 = html.indexOf("<NoUse>", index1);
		index0 = html.indexOf(">", index0) + 1;
		index1 = html.indexOf("<", index0);
		sb.append("累计作废积分:").append(html.substring(index0, index1)).append(
				"\r\n");
		
		index0 = html.indexOf("<Adjusted>", index1);
		index0 = html.indexOf(">", index0) + 1;
		index1 = html.indexOf("<", index0);
		sb.append("累计特殊调整积分:").append(html.substring(index0, index1)).append(
				"\r\n");
		list.add(sb.toString());
		return list;
	}

	/**
	 * @desc 解析例行套餐查询结果
	 */
	private List<String> parseService(String html) {
		List<String> list = new ArrayList<String>();
		// Uses the same item loop as parseBill, producing lines such as "1.服务名称:X [开通日期:Y]".
		int index0 = html.indexOf("<Item");
		int index1;
		int count = 1;
		while (index0 != -1) {
			StringBuffer sb = new StringBuffer();
			sb.append(count + ".");
			count++;
			index0 = html.indexOf("<ServiceName>", index0);
			index0 = html.indexOf(">", index0) + 1;
			index1 = html.indexOf("<", index0);
			sb.append("服务名称:").append(html.substring(index0, index1));

			index0 = html.indexOf("<OpenDate>", index1);
			index0 = html.indexOf(">", index0) + 1;
			index1 = html.indexOf("<", index0);
			sb.append(" [开通日期:").append(html.substring(index0, index1)).append(
					"]");

			list.add(sb.toString());

			// Cutting at the end of OpenDate moves the next "<Item" search past the item just
			// read.
			html = html.substring(index1);
			index0 = html.indexOf("<Item");
		}
		return list;
	}
}
