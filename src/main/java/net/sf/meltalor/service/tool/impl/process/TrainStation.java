/*
 * Holds one stop of a train's timetable and renders it as a fixed-width line of sequence, name,
 * arrival, departure and distance; days is stored but not printed.
 */
package net.sf.meltalor.service.tool.impl.process;

public class TrainStation{
	
	private int sequence;
	/**
	 * 站名
	 */
	private String stationName;
	/**
	 * 到时
	 */
	private String arriveTime;
	/**
	 * 发时
	 */
	private String leaveTime;
	/**
	 * 里程
	 */
	private long kilometer;
	/**
	 * 停靠时间: 日
	 */
	private String days;
	private static final String SPACE = "                            ";
	
	
	public String getLeaveTime() {
		return leaveTime;
	}
	public void setLeaveTime(String leaveTime) {
		this.leaveTime = leaveTime;
	}
	public long getKilometer() {
		return kilometer;
	}
	public void setKilometer(long kilometer) {
		this.kilometer = kilometer;
	}
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public String getArriveTime() {
		return arriveTime;
	}
	public void setArriveTime(String arriveTime) {
		this.arriveTime = arriveTime;
	}
	public String getStationName() {
		return stationName;
	}
	public void setStationName(String stationName) {
		this.stationName = stationName;
	}
	
	public String getDays() {
		return days;
	}
	public void setDays(String days) {
		this.days = days;
	}
	@Override
	public String toString(){
		return format(String.valueOf(sequence),4)+format(stationName,8)+format(arriveTime,8)+format(leaveTime,8)+kilometer;
	}
	/**
	 * Pads content with spaces up to count bytes in the platform default charset. A two-character
	 * Chinese name is 6 bytes in UTF-8 and gets 2 spaces for count 8, but it is 4 bytes in GBK and
	 * gets 4. Longer text is returned unchanged, and null stays null, which toString prints as
	 * "null".
	 */
	private String format(String content,int count){
		if(content==null){
			return content;
		}
		int length = content.getBytes().length;
		if(length>count){
			return content;
		}else{
			content = content.concat(SPACE.substring(0,count-length));
		}
		return content;
	}

}
