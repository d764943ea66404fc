package net.sf.meltalor.service.tool.impl.process;

/**
 * 一天中某时段的天气
 */
public class WeatherItem {
	private String time;
	private String weather;
	private String temperature;
	private String windDirection;
	private String wind;

	public void setTime(String time) {
		this.time = time;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public void setWindDirection(String windDirection) {
		this.windDirection = windDirection;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	public String toString() {
		return time + " " + weather + " " + temperature + " " + windDirection + " " + wind;
	}
}
