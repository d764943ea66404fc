package net.sf.meltalor.service.tool.impl.process;

import java.util.ArrayList;
import java.util.List;

/**
 * 一天的天气预报
 */
public class WeatherInfo {
	private String title;
	private String date;
	private List<WeatherItem> items = new ArrayList<WeatherItem>();

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void addItem(WeatherItem item) {
		items.add(item);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (title != null) {
			sb.append(title).append("\r\n");
		}
		sb.append(date);
		for (WeatherItem item : items) {
			sb.append("\r\n").append(item);
		}
		return sb.toString();
	}
}
