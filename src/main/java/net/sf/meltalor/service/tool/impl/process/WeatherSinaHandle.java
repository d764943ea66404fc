/*
 * Answers a weather command by fetching a city search page over GET and scraping today's
 * conditions into one Weather object. The city, the second token of the text split on spaces or
 * commas, is URL-encoded as UTF-8 and appended to the query URL, and a Referer header is sent. The
 * page is read line by line into one string. parseWeather extracts location, date, temperatures
 * and a detail block by marker searches and returns a list holding one single-flagged message. It
 * returns null when the page lacks the expected block, and that null is passed on to the callback.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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
public class WeatherSinaHandle extends AbstractRequestHandle {

	
	protected static Logger logger = Logger.getLogger(WeatherSinaHandle.class);

	// 请求地址前缀
	private static final String PREFIXURL = "http://php.weather.sina.com.cn/search.php?dpc=1&city=";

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
			String[] commands = msg.getText().split(" |,");
			// Throws without a message when no city token follows the command.
			if (commands.length < 2) {
				throw new IllegalArgumentException();
			}

			URL url = new URL(PREFIXURL+URLEncoder.encode(commands[1], "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// A fixed Referer header is sent with the request.
			connection.setRequestProperty("Referer","http://weather.news.sina.com.cn/");
		
			// InputStreamReader without a charset decodes with the platform default encoding.
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuffer html = new StringBuffer("");
			try {
				String line = null;
				while ((line = in.readLine()) != null) {
					// readLine drops line terminators, so text that spanned lines is joined with
					// no separator.
					html.append(line);
				}

			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
			in.close();
			return parseWeather(msg, html.toString());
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
	 * @desc 解析查询结果
	 * @param htmlText 网页文本
	 * @return 结果集合
	 */
	private List<InstanceMessage> parseWeather(InstanceMessage msg, String htmlText) {
		int index1 = htmlText.indexOf("<div class=\"nav21\">");
		if (index1 == -1) {
			return null;
		}
		List<InstanceMessage> weathers = new ArrayList<InstanceMessage>();
		htmlText = htmlText.substring(index1);
		
		Weather weather = new Weather();
		//获取城市名字
		index1 = htmlText.indexOf("<h1>");
		int index2 = htmlText.indexOf("<span>", (index1 + 1));
		// The offset of 4 skips the "<h1>" tag itself, so the location is the text between it and
		// the first "<span>".
		weather.setLocation(htmlText.substring((index1 + 4), index2));
		
		//获取当日日期时段
		index1 = index2;
		index1 = htmlText.indexOf("<div class=\"title-s1\">",index1 + 1);
		// The date starts as the quoted alt attribute value in the title block, then gets a space
		// and the next span's text appended.
		index1 = htmlText.indexOf("alt=",index1 + 1);
		index1 = htmlText.indexOf("\"",index1 + 1);
		index2 = htmlText.indexOf("\"",index1 + 1);
		weather.setDate1(htmlText.substring(index1 + 1, index2));
		index1 = htmlText.indexOf("<span",index1 + 1);
		index1 = htmlText.indexOf(">",index1 + 1);
		index2 = htmlText.indexOf("<",index1 + 1);
		weather.setDate1(weather.getDate1() + " " +htmlText.substring(index1 + 1, index2));
		
		//获取当日温度
		index1 = htmlText.indexOf("<div class=\"box-s1-l\">",index2);
		index1 = htmlText.indexOf("<h2>",index1 + 1);
		index1 = htmlText.indexOf(">",index1 + 1);
		index2 = htmlText.indexOf("<",index1 + 1);
		weather.setTemperature(htmlText.substring(index1 + 1, index2));
		
		index1 = htmlText.indexOf("<div class=\"w-number\">",index2);
		index1 = htmlText.indexOf("<span",index1 + 1);
		index1 = htmlText.indexOf(">",index1 + 1);
		index2 = htmlText.indexOf("<",index1 + 1);
		// The temperature is assembled as "A B～C": the h2 text, then the first and second span
		// texts under w-number.
		weather.setTemperature(weather.getTemperature() + " " +htmlText.substring(index1 + 1, index2));
		
		index1 = htmlText.indexOf("<span",index1 + 1);
		index1 = htmlText.indexOf(">",index1 + 1);
		index2 = htmlText.indexOf("<",index1 + 1);
		weather.setTemperature(weather.getTemperature() + "～" +htmlText.substring(index1 + 1, index2));
		
		//获取当日天气详情
		int detail1 = htmlText.indexOf("<div class=\"info-area\">",index2);
		// The end is the second "</div>" after the info-area start, so one nested div can sit
		// inside; the detail is set only when both markers are found.
		int detail2 = htmlText.indexOf("</div>",detail1 + 1);
		detail2 = htmlText.indexOf("</div>",detail2 + 1);
		if(detail1 != -1 && detail2 != -1){
			String detail = htmlText.substring(detail1, detail2);
			detail = StringHtml.parseHtml(detail);
			weather.setDetail(detail);
		}
		
		InstanceMessage message = (InstanceMessage) msg.clone();
		// The reply is marked single and carries the whole Weather toString as its text.
		message.setSingle(true);
		message.setText(weather.toString());
		weathers.add(message);
		if (weathers.size() == 0) {
			InstanceMessage temp = (InstanceMessage) msg.clone();
			temp.setSingle(true);
			temp.setColor(0xff0000);
			temp.setText("您输入的城市天气信息不存在请稍后再试,或者输入的区号对应几个城市!");
			weathers.add(temp);
		}
		return weathers;
	}
}
