package net.sf.meltalor.service.tool.impl.process;

/**
 * 城市当日天气(新浪)
 */
public class Weather {
	private String location;
	private String date1;
	private String temperature;
	private String detail;

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDate1() {
		return date1;
	}

	public void setDate1(String date1) {
		this.date1 = date1;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String toString() {
		return "[" + location + "]\r\n" + date1 + "\r\n" + temperature + (detail == null ? "" : "\r\n" + detail);
	}
}
