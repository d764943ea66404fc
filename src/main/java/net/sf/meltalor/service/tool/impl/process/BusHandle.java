/*
 * Answers a bus query made of a command word, a city, then a bus number or one or two station
 * names. getBusInfo checks the words and maps the city to its index. It then runs downloadHtml,
 * parseLink, downloadHtml again and parseBus, in that order, following a link found on the search
 * page to a second page that it scrapes. Each bus found becomes its own cloned reply in the list
 * given to the callback, and bad input surfaces as an IllegalArgumentException with a user-facing
 * text.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class BusHandle implements RequestHandle{

	protected static Logger logger=Logger.getLogger(BusHandle.class);
	private static final String PREFIXURL ="http://www.8684.cn/search.php?";
	/**
	 * Without the UNICODE_CHARACTER_CLASS flag, \w covers only ASCII letters, digits and
	 * underscore, so "33" counts as a bus number while a Chinese station name does not; matches()
	 * needs the whole word to fit.
	 */
	private static final Pattern PATTERN_BUSNO = Pattern.compile("\\w{1,5}");
	/**
	 * The position in this array is sent as cid, so reordering or inserting entries changes the id
	 * of every later city.
	 */
	private static final String[] CITIES = { "北京", "深圳", "上海", "南京", "成都",
			"广州", "武汉", "杭州", "长沙", "天津", "沈阳", "苏州", "重庆", "厦门", "宁波",
			"南宁", "合肥", "东莞", "福州", "青岛", "昆明", "济南", "长春", "郑州", "大连",
			"佛山", "常州", "南昌", "西安", "无锡", "珠海", "温州", "海口", "太原", "西宁",
			"贵阳", "绍兴", "徐州", "烟台", "中山", "哈尔滨", "石家庄", "呼和浩特", "秦皇岛",
			"乌鲁木齐" };
	
	public void handle(InstanceMessage msg, ResponseCallback callback)
					throws MalformedURLException {
		List<InstanceMessage> messages = getBusInfo(msg);
		callback.success(messages);
	}

	/**
	 * 获取车次信息
	 * @param msg
	 * @return
	 * @throws MalformedURLException
	 */
	private List<InstanceMessage> getBusInfo(InstanceMessage msg)
			throws MalformedURLException {
		List<InstanceMessage> buses = new ArrayList<InstanceMessage>();
		// Words are split on an ASCII space, a full-width space or a comma, and adjacent
		// separators yield empty words.
		String[] commands = msg.getText().split(" |　|,");
		if (commands.length < 3) {
			throw new IllegalArgumentException("您输入的参数不够");
		}
		// 获取城市编号
		int cid = getCityId(commands[1]);
		if (cid == -1) {
			throw new IllegalArgumentException("非常抱歉,您输入的" + commands[1]
					+ "公交信息不在指定城市内");
		}
		// 获取第一个站台参数的类型
		boolean type1 = isBusNo(commands[2]);
		// 如果有第4个元素，判断是否与第3个的类型相同
		if (commands.length > 3) {
			boolean type2 = isBusNo(commands[3]);
			// With four or more words, both the third and the fourth must be station names; a bus
			// number in either place is rejected.
			if (type2 || type1 != type2) {
				throw new IllegalArgumentException("您输入的公交站台不正确");
			}
		}
		// 组装查询url的参数
		String args = "cid=" + cid + "&q=" + URLEncoder.encode(commands[2], Charset.forName("GBK"));
		// commands对应的车次或者站台
		if (commands.length == 3 && type1) {
			args += "&k=pp";
		} else if (commands.length == 3 && !type1) {
			args += "&k=p";
		}
		// 如果有两个站台
		if (commands.length > 3) {
			args += "&k=p&q1=" + URLEncoder.encode(commands[3], Charset.forName("GBK"));
		}
		// 下载html
		String html = downloadHtml(new URL(PREFIXURL + args));
		String link = parseLink(html);
		if (link == null) {
			throw new IllegalArgumentException("您输入的车次或站台不正确");
		}
		html = downloadHtml(new URL(link));
		// 解析公交信息
		parseBus(msg, html, buses);
		return buses;
	}

	/**
	 * 根据url下载html
	 * @param url
	 * @return
	 */
	private String downloadHtml(URL url) {
		try {
			// The page is read as GBK, matching the encoding of the query words; any failure is
			// logged and turned into a user-facing IllegalArgumentException.
			return StringHtml.downloadHtml(url.toString(), "GBK");
		} catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
			throw new IllegalArgumentException("没有查到您输入的车次或站台");
		}
	}

	/**
	 * 把html转换为车次信息
	 * @param html
	 * @return
	 */
	private List<InstanceMessage> parseBus(InstanceMessage msg, String html,List<InstanceMessage> list) {
		int index1, index2;
		// Each pass reads one <th> block: the name up to the next tag, the description up to the
		// next single quote, then the up and down directions as the quoted values after the 上行 and
		// 下行 markers. If a marker is missing, substring throws.
		while ((index1 = html.indexOf("<th>")) != -1) {
			Bus bus = new Bus();
			index1 = html.indexOf(">", index1 + 1);
			index2 = html.indexOf("<", index1 + 1);
			bus.setName(html.substring(index1 + 1, index2));
			index1 = html.indexOf("<td", index2 + 1);
			index1 = html.indexOf(">", index1 + 1);
			index2 = html.indexOf("'", index1 + 1);
			bus.setDescription(html.substring(index1 + 1, index2).trim());
			index1 = html.indexOf("上行", index2 + 1);
			index1 = html.indexOf("\"", index1 + 1);
			index2 = html.indexOf("\"", index1 + 1);
			bus.setUpDirection(html.substring(index1 + 1, index2).trim());
			index1 = html.indexOf("下行", index2 + 1);
			index1 = html.indexOf("\"", index1 + 1);
			index2 = html.indexOf("\"", index1 + 1);
			bus.setDownDirection(html.substring(index1 + 1, index2).trim());
			// Cutting the page at the last quote read lets the next indexOf("<th>") find the
			// following bus.
			html = html.substring(index2);			
			InstanceMessage message=(InstanceMessage)msg.clone();
			message.setText(bus.toString());
			message.setSingle(true);
			list.add(message);	
		}		
		return list;
	}

	/**
	 * 从html中解析出连接
	 * @param html
	 * @return
	 */
	private String parseLink(String html) {
		int index1 = html.indexOf("<div class=\"b3 bcg\">");
		// If the div is absent, index1 is -1, which indexOf treats as 0, so the whole page is
		// searched; a prompt asking for more exact input means no single result, and null is
		// returned.
		if (html.indexOf("请输入准确", index1) != -1
				|| html.indexOf("请选择准确", index1) != -1) {
			return null;
		}
		// The link is the text between the first = after the following <script and the next >,
		// trimmed.
		index1 = html.indexOf("<script", index1);
		index1 = html.indexOf("=", index1);
		int index2 = html.indexOf(">", index1);
		return html.substring(index1 + 1, index2).trim();
	}

	/**
	 * 获取城市编号
	 * @param city
	 * @return
	 */
	private int getCityId(String city) {
		for (int i = 0; i < CITIES.length; i++) {
			if (CITIES[i].equals(city)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 判断是否车次
	 * @param arg
	 * @return
	 */
	private boolean isBusNo(String arg) {
		return PATTERN_BUSNO.matcher(arg).matches();	
	}
	
	public static void main(String[] args) throws MalformedURLException {
		Pattern p=Pattern.compile("(6|0)\\d{5}");
		System.out.println(p.matcher("添加600212到自选股").find());
	}
}
