/*
 * Holds one train's details as plain strings, plus an optional list of stops, and renders them as
 * multi-line CRLF text. toString prints the name, route, type, distance, times, duration and
 * price, skipping each optional field that is null. It then appends the stop table built by
 * toTrainDetail.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.util.List;

public class Train
{
	private String name;
	private String startStation;
	private String endStation;
	private String type;
	/**
	 * All values are kept as text; nothing here parses or validates them.
	 */
	private String kilometer;
	private String allTime;
	private String startTime;
	private String endTime;
	private String price;

	/**
	 * The hard and soft price fields are only stored and returned; neither toString nor
	 * toTrainDetail prints them.
	 */
	private String hardPrice;
	private String hardUpPrice;
	private String hardMidPrice;
	private String hardLowPrice;

	private String softPrice;
	private String softUpPrice;
	private String softLowPrice;

	/**
	 * May be null, in which case toTrainDetail prints no table.
	 */
	private List<TrainStation> stations;

	public String getAllTime()
	{
		return allTime;
	}

	public void setAllTime(String allTime)
	{
		this.allTime = allTime;
	}

	public String getEndStation()
	{
		return endStation;
	}

	public void setEndStation(String end)
	{
		this.endStation = end;
	}

	public String getHardLowPrice()
	{
		return hardLowPrice;
	}

	public void setHardLowPrice(String hardLowPrice)
	{
		this.hardLowPrice = hardLowPrice;
	}

	public String getHardMidPrice()
	{
		return hardMidPrice;
	}

	public void setHardMidPrice(String hardMidPrice)
	{
		this.hardMidPrice = hardMidPrice;
	}

	public String getHardPrice()
	{
		return hardPrice;
	}

	public void setHardPrice(String hardPrice)
	{
		this.hardPrice = hardPrice;
	}

	public String getHardUpPrice()
	{
		return hardUpPrice;
	}

	public void setHardUpPrice(String hardUpPrice)
	{
		this.hardUpPrice = hardUpPrice;
	}

	public String getPrice()
	{
		return price;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

	public String getKilometer()
	{
		return kilometer;
	}

	public void setKilometer(String kilometer)
	{
		this.kilometer = kilometer;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getSoftLowPrice()
	{
		return softLowPrice;
	}

	public void setSoftLowPrice(String softLowPrice)
	{
		this.softLowPrice = softLowPrice;
	}

	public String getSoftPrice()
	{
		return softPrice;
	}

	public void setSoftPrice(String softPrice)
	{
		this.softPrice = softPrice;
	}

	public String getSoftUpPrice()
	{
		return softUpPrice;
	}

	public void setSoftUpPrice(String softUpPrice)
	{
		this.softUpPrice = softUpPrice;
	}

	public String getStartStation()
	{
		return startStation;
	}

	public void setStartStation(String start)
	{
		this.startStation = start;
	}

	public List<TrainStation> getStations()
	{
		// Returns the stored list itself, so changes made by a caller show up in the next
		// toTrainDetail output.
		return stations;
	}

	public void setStations(List<TrainStation> stations)
	{
		this.stations = stations;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getEndTime()
	{
		return endTime;
	}

	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	@Override
	public String toString()
	{
		// name, startStation and endStation are joined without checks, so a null prints as "null";
		// only type is guarded on this line.
		String ret = name + "[" + startStation + "-" + endStation + "]"
				+ (type == null ? "" : type) + "\r\n";

		// Each optional field adds its labelled segment only when non-null, so missing data leaves
		// no empty label behind.
		ret += kilometer == null ? "" : ("全程:" + kilometer + "  ");
		ret += startTime == null ? "" : ("发车:" + startTime + "  ");
		ret += endTime == null ? "" : ("到达:" + endTime + "  ");
		ret += allTime == null ? "" : ("\r\n耗时:" + allTime);
		// The price text is printed as-is on its own line.
		ret += price == null ? "" : ("\r\n" + price + "\r\n");
		ret += toTrainDetail();
		return ret;
	}
	/**
	 * Returns "" when stations is null. Otherwise it builds a divider line, a column header (stop
	 * number, name, arrival, departure, distance) and one CRLF-ended line per
	 * TrainStation.toString(). An empty list still yields the divider and the header.
	 */
	public String toTrainDetail(){
		StringBuffer sb = new StringBuffer();
		if (stations==null){
			return sb.toString();
		}
		sb.append("\r\n------------------------------\r\n");
		sb.append("站次 站名   到达     发车     里程\r\n");
		for(TrainStation station:stations){
			sb.append(station.toString()+"\r\n");
		}
		return sb.toString();
	}
}
