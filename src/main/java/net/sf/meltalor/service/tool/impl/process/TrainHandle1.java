/*
 * Answers a train query from two remote sources: a single train number is looked up as JSON for
 * its stop list, while a start and an end station are looked up as an HTML route list.
 * getTrainInfo chooses the path by word count. searchTrainStation or searchTrain builds the URL,
 * passes it with the UTF-8 charset to StringHtml.downloadHtml, and sends the returned text to the
 * matching parser. The parsers throw IllegalArgumentException with a not-found message when
 * nothing usable is found, and each result is placed in a clone of the incoming message.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrainHandle1 implements RequestHandle{
	protected static Logger logger = Logger.getLogger(TrainHandle1.class);
	private static final String TRAIN_URL = "http://lieche.58.com/Search?";
	private static final String TRAINDETAIL_URL = "http://skb.kuxun.cn/traindetailinfo.php?id=";

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) throws IOException{
		List<InstanceMessage> messages = getTrainInfo(msg);
		callback.success(messages);
	}

	/**
	 * train|命令 | 列车名|起始站|终点站
	 * 
	 * @throws IOException 
	 */
	public List<InstanceMessage> getTrainInfo(InstanceMessage msg) throws IOException{
		// Splits on an ASCII space or a comma only. "train D31" gives two words and the stop list
		// of D31, while "train A B" gives more than two words and a route search from A to B;
		// further words are ignored.
		String[] commands  = msg.getText().split(" |,");
		if(commands.length<2){
			throw new IllegalArgumentException();
		}
		List<InstanceMessage> list = new ArrayList<InstanceMessage>();
		// The Train here carries only its stations and is rendered with toTrainDetail, giving one
		// message.
		if(commands.length==2){
			Train train = new Train();
			List<TrainStation> stations = searchTrainStation(commands[1]);
			train.setStations(stations);
			InstanceMessage m = (InstanceMessage) msg.clone();
			m.setText(train.toTrainDetail());
			list.add(m);
		}else if(commands.length>2){
			List<Train> trains = searchTrain(commands[1],commands[2]);
			for(Train train:trains){
				InstanceMessage m = (InstanceMessage) msg.clone();
				m.setText(train.toString());
				list.add(m);
			}
			return list;
		}
		return list;

	}

	public List<TrainStation> searchTrainStation(String trainNo) throws IOException {
		String url = TRAINDETAIL_URL+trainNo;
		String html = StringHtml.downloadHtml(url,"utf-8");
		return parseTrainDetail(html);
	}
	
	public List<Train> searchTrain(String start,String end) throws IOException{
		String url = TRAIN_URL+"&start="+URLEncoder.encode(start,"utf-8")+"&end="+URLEncoder.encode(end,"utf-8");
		String html = StringHtml.downloadHtml(url,"utf-8");
		return parseTrainList(html);
	}
	
	/**
	 * Expects a JSON object with a "stations" array; sequence numbers come from the array position
	 * starting at 1, not from the data. Any JSON error, including a missing station key, ends in
	 * the same IllegalArgumentException as an empty array does.
	 */
	private List<TrainStation> parseTrainDetail(String html) {
		List<TrainStation> stations = new ArrayList<TrainStation>();
		try{
			JSONObject json = new JSONObject(html);
			JSONArray array = json.getJSONArray("stations");
			for(int i=0;i<array.length();i++){
				TrainStation station = new TrainStation();
				JSONObject temp = array.getJSONObject(i);
				// 站序
				station.setSequence(i+1);
				// 站名
				station.setStationName(temp.getString("name"));
				// 到时
				station.setArriveTime(temp.getString("arrivaltime"));
				// 发时
				station.setLeaveTime(temp.getString("departtime"));
				// 停靠
				station.setDays(temp.getString("runtime"));
				// 里程
				long distance = 0;
				// Distance stays 0 when the field is missing, blank or not a whole number, because
				// the exception is swallowed here.
				try{
					 distance = Long.parseLong(temp.getString("distance").trim());
				}catch(Exception ex){}
				station.setKilometer(distance);
				stations.add(station);
			}
		}catch(Exception ex){
			throw new IllegalArgumentException("您查询的车次不存在");
		}
		if(stations.size()==0){
			throw new IllegalArgumentException("您查询的车次不存在");
		}
		return stations;

	}
	
	/**
	 * Scrapes only the text between <div class="main_con"> and the first </div> after it, so a
	 * nested div that closes earlier ends the region there. Each row with the onmouseover marker
	 * yields one Train, and a result with no rows throws.
	 */
	private List<Train> parseTrainList(String html){
		List<Train> trains = new ArrayList<Train>();
		int index1=html.indexOf("<div class=\"main_con\">");
		int index2=html.indexOf("</div>", index1+1);
		if(index1==-1||index2==-1){
			throw new IllegalArgumentException("您查询的车次不存在");
		}
		html = html.substring(index1, index2);
		while((index1=html.indexOf("<tr onmouseover=\"this.className='trbgon'\""))!=-1){
			Train train = new Train();
			// train no
			index1 = html.indexOf("<strong", index1);
			index1 = html.indexOf(">",index1+1);
			index2 = html.indexOf("<",index1+1);
			train.setName(html.substring(index1+1,index2).trim());
			//车型
			index1 = html.indexOf("<td", index2+1);
			index1 = html.indexOf(">",index1+1);
			index2 = html.indexOf("<",index1+1);
			train.setType(html.substring(index1+1,index2));
			//起始站
			index1 = html.indexOf("<td", index2+1);
			index1 = html.indexOf("<a", index1+1);
			index1 = html.indexOf(">",index1+1);
			index2 = html.indexOf("<",index1+1);
			train.setStartStation(html.substring(index1+1,index2));
			
			//终点站
			index1 = html.indexOf("<a", index2+1);
			index1 = html.indexOf(">",index1+1);
			index2 = html.indexOf("<",index1+1);
			train.setEndStation(html.substring(index1+1,index2));
			

			index1 = html.indexOf("<td", index2+1);
			index1 = html.indexOf(">",index1+1);
			index2 = html.indexOf("<",index1+1);
			// The time cell holds departure and arrival joined by U+2015 or a hyphen; for example
			// "08:00―12:30" gives 08:00 and 12:30. A cell with neither separator makes temp[1]
			// throw.
			String[] temp = html.substring(index1+1,index2).split("\\u2015|-");
			// 发车时间
			train.setStartTime(temp[0].trim());
			// 到达时间
			train.setEndTime(temp[1].trim());
			
			//时长
			index1 = html.indexOf("<td", index2+1);
			index1 = html.indexOf(">",index1+1);
			index2 = html.indexOf("<",index1+1);
			train.setAllTime(html.substring(index1+1,index2));
			

			//票价
			index1 = html.indexOf("<td", index2);
			index1 = html.indexOf(">",index1+1);
			index2 = html.indexOf("<td",index1+1);
			String price = html.substring(index1+1,index2).trim();
			price = StringHtml.parseHtml(price);
			train.setPrice(price);
			
			html = html.substring(index2+1);
			trains.add(train);
		}
		if(trains.size()==0){
			throw new IllegalArgumentException("您查询的车次不存在");
		}
		return trains;
	}
	
	/**
	 * Manual run of a single train-number lookup; the returned messages are discarded.
	 */
	public static void main(String[] args) throws IOException{
		TrainHandle1 train = new TrainHandle1();
		InstanceMessage msg = new InstanceMessage();
		msg.setText("train D31");
		train.getTrainInfo(msg);
	}
}
