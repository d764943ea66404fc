/*
 * Answers a weather command by posting the city to a fixed search page and scraping the returned
 * forecast HTML. The city is the second token of the text, split on spaces or commas.
 * searchWeather sends "cityinfo=<city>" as a POST body and reads the whole response as bytes
 * before decoding it as UTF-8. parseWeather then cuts out the forecast block and builds one
 * WeatherInfo per table, with one WeatherItem per row. Each WeatherInfo's toString becomes the
 * text of a cloned message. If nothing is found, a single notice message is sent instead, and I/O
 * failures are logged and wrapped in RuntimeException.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

/**
 * @desc 天气查询处理器
 */
public class WeatherHandle extends AbstractRequestHandle {

	
	protected static Logger logger = Logger.getLogger(WeatherHandle.class);

	// 请求地址前缀
	private static final String PREFIXURL = "http://search.weather.com.cn/static/url.php";

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		List<InstanceMessage> messages = getWeatherInfo( msg);
		callback.success(messages);

	}

	/**
	 * @desc 获取天气信息
	 * @param msg 请求对象
	 * @return 查询结果集合
	 */
	private List<InstanceMessage> getWeatherInfo(InstanceMessage msg) {
		try {
			// The regex " |," splits at every single space or comma, so "cmd city" and "cmd,city"
			// both give commands[1] = "city".
			String[] commands = msg.getText().split(" |,");
			if (commands.length < 2) {
				throw new IllegalArgumentException();
			}
			List<InstanceMessage> list = new ArrayList<InstanceMessage>();
			List<WeatherInfo> weathers = searchWeather(commands[1]);
			if (weathers != null) {
				for(WeatherInfo weather: weathers){
					InstanceMessage message = (InstanceMessage) msg.clone();
					message.setText(weather.toString());
					list.add(message);
				}
			}
			// Covers both a null result (no forecast block) and a block that held no tables.
			if (list.size() == 0) {
				InstanceMessage temp = (InstanceMessage) msg.clone();
				temp.setSingle(true);
				temp.setColor(0xff0000);
				temp.setText("您输入的城市天气信息不存在请稍后再试,或者输入的区号对应几个城市!");
				list.add(temp);
			}
			return list;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (MalformedURLException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * @desc 搜索城市天气信息
	 * @param cityInfo 城市
	 * @return 查询结果集合
	 * @throws IOException 网络IO错误时
	 */
	public List<WeatherInfo> searchWeather(String cityInfo) throws IOException {
		// URL-encoding leaves only ASCII characters, so the GBK writer below sends the UTF-8
		// percent-escapes unchanged.
		cityInfo = URLEncoder.encode(cityInfo, "UTF-8");
		URL url = new URL(PREFIXURL);
		URLConnection connection = url.openConnection();
		// Enabling output before getOutputStream makes the connection send the body written below,
		// as a POST.
		connection.setDoOutput(true);
		OutputStreamWriter out = new OutputStreamWriter(
				new BufferedOutputStream(connection.getOutputStream()), "GBK");
		out.write("cityinfo=" + cityInfo);
		out.flush();
		// The body is flushed and closed before getInputStream, so the request is complete when
		// the response is read.
		out.close();

		DataInputStream in = new DataInputStream(connection.getInputStream());
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		// Raw bytes are collected and decoded once at the end, so a multi-byte UTF-8 character
		// split between two reads still decodes correctly.
		byte[] b = new byte[1024];
		int count = 0;
		try {
			while ((count = in.read(b)) != -1) {
				html.write(b, 0, count);
			}
		} finally {
			in.close();
		}
		return parseWeather(html.toString("UTF-8"));
	}

	/**
	 * @desc 解析查询结果
	 * @param htmlText 网页文本
	 * @return 结果集合
	 */
	private List<WeatherInfo> parseWeather(String htmlText) {
		// Returns null when the forecast block marker is absent; getWeatherInfo treats that the
		// same as an empty list.
		int index1 = htmlText.indexOf("<div class=\"weatherYubao\">");
		if (index1 == -1) {
			return null;
		}
		List<WeatherInfo> weathers = new ArrayList<WeatherInfo>();
		htmlText = htmlText.substring(index1);

		index1 = htmlText.indexOf("<h1");
		index1 = htmlText.indexOf(">", (index1 + 1));
		int index2 = htmlText.indexOf("<span>", (index1 + 1));
		// The title is the h1 text before its first "<span>"; "&nbsp;\r\n" sequences are removed
		// and runs of spaces collapsed, so "A&nbsp;\r\n   B" becomes "A B".
		String title = htmlText.substring((index1 + 1), index2).replaceAll(
				"&nbsp;\r\n", "").replaceAll(" {2,}", " ").trim();

		index1 = htmlText.indexOf("<div class=\"weatherYubaoBox\">", index2
				+ 1);
		// The cut starts at the end of the box's first table, so that table is not parsed and the
		// loop begins with the next one.
		index1 = htmlText.indexOf("</table>", index1 + 1);
		index2 = htmlText.indexOf("</div>", index1 + 1);

		htmlText = htmlText.substring(index1, index2);
		index1 = 0;
		boolean isFirst = true;
		// Each table becomes one WeatherInfo; setting index1 to this table's closing position
		// makes the next search move past it.
		while ((index1 = htmlText.indexOf("<table", index1)) != -1) {
			index2 = htmlText.indexOf("</table", index1);
			String temp = htmlText.substring(index1, index2);
			WeatherInfo weather = new WeatherInfo();
			// Only the first WeatherInfo carries the title.
			if (isFirst) {
				weather.setTitle(title);
				isFirst = false;
			}
			int pos1 = 0, pos2 = 0, count = 0;
			while ((pos1 = temp.indexOf("<tr", pos1)) != -1) {
				WeatherItem item = new WeatherItem();
				// Only the first row of a table also supplies the date; if the first cell's
				// leading text is empty, the text after the next '>' is taken instead.
				if (count++ == 0) {
					pos1 = temp.indexOf("<td", pos1 + 1);
					pos1 = temp.indexOf(">", pos1 + 1);
					pos2 = temp.indexOf("<", pos1 + 1);
					weather.setDate(temp.substring(pos1 + 1, pos2));
					if (weather.getDate().length() == 0) {
						pos1 = temp.indexOf(">", pos2 + 1);
						pos2 = temp.indexOf("<", pos1 + 1);
						weather.setDate(temp.substring(pos1 + 1, pos2));
					}
				}
				// The time is the text of the next cell after the date, or after the previous
				// row's last value.
				pos1 = temp.indexOf("<td", pos2 + 1);
				pos1 = temp.indexOf(">", pos1 + 1);
				pos2 = temp.indexOf("<", pos1 + 1);
				item.setTime(temp.substring(pos1 + 1, pos2));

				// Skips one whole cell, then takes the link text of the following cell as the
				// weather description.
				pos1 = temp.indexOf("<td", pos2 + 1);
				pos1 = temp.indexOf("<td", pos1 + 1);
				pos1 = temp.indexOf("<a", pos1 + 1);
				pos1 = temp.indexOf(">", pos1 + 1);
				pos2 = temp.indexOf("<", pos1 + 1);
				item.setWeather(temp.substring(pos1 + 1, pos2).trim());

				// Temperature, wind direction and wind are each the link text of the next cell,
				// read up to "</a" so markup inside the link stays in the substring.
				pos1 = temp.indexOf("<td", pos2 + 1);
				pos1 = temp.indexOf("<a", pos1 + 1);
				pos1 = temp.indexOf(">", pos1 + 1);
				pos2 = temp.indexOf("</a", pos1 + 1);
				item.setTemperature(StringHtml.parseHtmlForHl(temp.substring(
						pos1 + 1, pos2).trim()));

				pos1 = temp.indexOf("<td", pos2 + 1);
				pos1 = temp.indexOf("<a", pos1 + 1);
				pos1 = temp.indexOf(">", pos1 + 1);
				pos2 = temp.indexOf("</a", pos1 + 1);
				item.setWindDirection(temp.substring(pos1 + 1, pos2).trim());

				pos1 = temp.indexOf("<td", pos2 + 1);
				pos1 = temp.indexOf("<a", pos1 + 1);
				pos1 = temp.indexOf(">", pos1 + 1);
				pos2 = temp.indexOf("</a", pos1 + 1);
				item.setWind(temp.substring(pos1 + 1, pos2).trim());
				
				// pos1 now sits inside this row's last cell, so the outer "<tr" search finds the
				// next row.
				weather.addItem(item);
			}
			index1 = index2;
			weathers.add(weather);
		}
		return weathers;
	}

}
