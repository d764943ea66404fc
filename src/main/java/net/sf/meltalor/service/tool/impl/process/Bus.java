package net.sf.meltalor.service.tool.impl.process;

/**
 * 公交线路
 */
public class Bus {
	private String name;
	private String description;
	private String upDirection;
	private String downDirection;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUpDirection() {
		return upDirection;
	}

	public void setUpDirection(String upDirection) {
		this.upDirection = upDirection;
	}

	public String getDownDirection() {
		return downDirection;
	}

	public void setDownDirection(String downDirection) {
		this.downDirection = downDirection;
	}

	public String toString() {
		return "[" + name + "]\r\n" + description + "\r\n上行:" + upDirection + "\r\n下行:" + downDirection;
	}
}
