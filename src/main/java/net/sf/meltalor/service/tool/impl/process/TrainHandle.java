/*
 * Answers a train query message by building a GBK-encoded query URL from its words, reading a
 * remote timetable page, and scraping the HTML with indexOf and substring into Train and
 * TrainStation objects. handle calls getTrainInfo, which fetches the page and passes the whole
 * text to parseTrain. parseTrain picks one of three parsers according to which heading text the
 * page contains. Each parser returns clones of the incoming message whose text is a formatted
 * Train. Any exception during fetching or parsing is logged and rethrown as a RuntimeException, so
 * the callback is reached only when getTrainInfo returns.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

public class TrainHandle extends AbstractRequestHandle {
	protected static Logger logger = Logger.getLogger(TrainHandle.class);
	/**
	 * Base URL; getTrainInfo appends either q=<first argument> or q=<first argument>&t=<second
	 * argument>.
	 */
	private static final String PREFIXURL = "http://www.123cha.com/train/?";

	/**
	 * Runs the query synchronously and hands the list to callback.success. The list may be null
	 * when parseTrain recognizes no page layout, and failures propagate as RuntimeException
	 * instead of reaching the callback.
	 */
	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		List<InstanceMessage> messages = getTrainInfo(msg);
		callback.success(messages);
	}

	/**
	 * train|命令 | 列车名|起始站|终点站
	 */
	private List<InstanceMessage> getTrainInfo(InstanceMessage msg) {
		try{
			// Splits on an ASCII space, a full-width space or a comma, so "train G1,X" gives
			// [train, G1, X]. Adjacent separators yield empty tokens, which are then sent as empty
			// parameters.
			String[] commands  = msg.getText().split(" |　|,");
			if(commands.length<2){
				throw new IllegalArgumentException();
			}
			// Arguments are URL-encoded as GBK, the same charset used to decode the response
			// below; only the first two words after the command are used and further words are
			// ignored.
			String args = "q=" + URLEncoder.encode(commands[1], "GBK");
			if(commands.length>2){
				args+=("&t="+URLEncoder.encode(commands[2], "GBK"));
			}
			URL pathurl = new URL(PREFIXURL+args);
			URLConnection urlc = pathurl.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlc.getInputStream(), "GBK"));
			String s;
			StringBuffer b = new StringBuffer("");
			// Lines are concatenated without separators; a read error is logged and the text read
			// so far is still parsed.
			try {
				while ((s = in.readLine()) != null) {
					b.append(s);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			in.close();
			return parseTrain(msg, b.toString());
		}catch(Exception ex){
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The checks run in a fixed order: the list heading "所有开行的列车" wins over "符合条件的列车". Only when
	 * neither is present is the page treated as a single-train result, parsed from the first "车次"
	 * after the result heading. Null is returned when the result heading or that label is missing.
	 */
	private List<InstanceMessage> parseTrain(InstanceMessage msg, String htmlContent) {
		int index1 = 0;
		int index2 = 0;
		index2 = htmlContent.indexOf("所有开行的列车", index1);
		if(index2!=-1){
			return parseTrainList1(msg, htmlContent.substring(index2));
		}
		index2 = htmlContent.indexOf("符合条件的列车", index1);
		if(index2!=-1){
			return parseTrainList2(msg, htmlContent.substring(index2));
		}
		index1 = htmlContent.indexOf("在线免费列车时刻表查询结果");
		if(index1 == -1){
			return null;
		}
		index2 = htmlContent.indexOf("车次", index1);
		if(index2==-1){
			return null;
		}
		return parseTrainDetail(msg, htmlContent.substring(index2));
	}

	

	/**
	 * Each value is read the same way: find the label, then the next "<td", its closing ">", and
	 * the next "<"; the text in between is the value. Each search starts where the previous one
	 * ended, so the labels must appear in this order. A missing label gives -1, and the next
	 * search then restarts from the beginning of the text.
	 */
	private List<InstanceMessage> parseTrainDetail(InstanceMessage msg, String html) {
		List<InstanceMessage> trains = new ArrayList<InstanceMessage>();
		if(html.indexOf("您查询的车次不存")!=-1){
			InstanceMessage m = (InstanceMessage) msg.clone();
			m.setText("您查询的车次不存");
			trains.add(m);
			return trains;
		}
		Train train = new Train();
		int index1 = 0;
		int index2 = 0;
		index1 = html.indexOf("<a");
		index1 = html.indexOf(">",index1+1);
		index2 = html.indexOf("<",index1+1);
		// The train name is the text of the first anchor in the section.
		train.setName(html.substring(index1+1,index2));
		
		
		index1 = html.indexOf("运行区间",index2);
		index1 = html.indexOf("<td",index1+1);
		index1 = html.indexOf(">",index1+1);
		index2 = html.indexOf("<",index1+1);
		// The route cell holds "start―end", split on U+2015; for example "A―B" gives start A and
		// end B. A cell without that dash leaves temp with one element, and temp[1] throws.
		String[] temp = html.substring(index1+1,index2).split("―");
		train.setStartStation(temp[0].trim());
		train.setEndStation(temp[1].trim());
		
		index1 = html.indexOf("车型",index2);
		index1 = html.indexOf("<td",index1+1);
		index1 = html.indexOf(">",index1+1);
		index2 = html.indexOf("<",index1+1);
		train.setType(html.substring(index1+1,index2));
		
		index1 = html.indexOf("全程",index2);
		index1 = html.indexOf("<td",index1+1);
		index1 = html.indexOf(">",index1+1);
		index2 = html.indexOf("<",index1+1);
		train.setKilometer(html.substring(index1+1,index2));
		
		index1 = html.indexOf("运行时间",index2);
		index1 = html.indexOf("<td",index1+1);
		index1 = html.indexOf(">",index1+1);
		index2 = html.indexOf("<",index1+1);
		train.setAllTime(html.substring(index1+1,index2));
		
		
		index1 = html.indexOf("票价参考",index2);
		// Two row steps: the first row after the price label is passed over, and the price cells
		// are read from the second.
		index1 = html.indexOf("<tr",index1+1);
		index1 = html.indexOf("<tr",index1+1);
				
		// 硬座
		index1 = html.indexOf("<td>", index1 + 1);
		index2 = html.indexOf("<", index1 + 1);
		train.setHardPrice(html.substring(index1 + 4, index2));
		// 硬卧上
		index1 = html.indexOf("<td>", index1 + 1);
		index2 = html.indexOf("<", index1 + 1);
		train.setHardUpPrice(html.substring(index1 + 4, index2));
		// 硬卧中
		index1 = html.indexOf("<td>", index1 + 1);
		index2 = html.indexOf("<", index1 + 1);
		train.setHardMidPrice(html.substring(index1 + 4, index2));
		// 硬卧下
		index1 = html.indexOf("<td>", index1 + 1);
		index2 = html.indexOf("<", index1 + 1);
		train.setHardLowPrice(html.substring(index1 + 4, index2));
		// 软座
		index1 = html.indexOf("<td>", index1 + 1);
		index2 = html.indexOf("<", index1 + 1);
		train.setSoftPrice(html.substring(index1 + 4, index2));
		// 软卧上
		index1 = html.indexOf("<td>", index1 + 1);
		index2 = html.indexOf("<", index1 + 1);
		train.setSoftUpPrice(html.substring(index1 + 4, index2));
		// 软卧下
		index1 = html.indexOf("<td>", index1 + 1);
		index2 = html.indexOf("<", index1 + 1);
		train.setSoftLowPrice(html.substring(index1 + 4, index2));
		// Combines the seven prices into four lines, with sleeper prices shown as
		// upper/middle/lower, for example "硬卧:A/B/C".
		train.setPrice("硬座:" + train.getHardPrice() + "\r\n硬卧:" + train.getHardUpPrice() + "/" + train.getHardMidPrice() + "/"
				+ train.getHardLowPrice() + "\r\n软座:" + train.getSoftPrice() + "\r\n软卧:" + train.getSoftUpPrice() + "/" + train.getSoftLowPrice());
				
		// 停靠站
		index1 = html.indexOf("<table class=\"tb\"", index2);
		index1 = html.indexOf("<tr", index1+1);
		// Cutting the text at the first row of the stop table lets the loop below search for "<tr"
		// from position 0 each time.
		html = html.substring(index1);
		List<TrainStation> stations = new ArrayList<TrainStation>();
		// Each pass reads six cells of a row and then drops the text up to the last cell read, so
		// the next "<tr" found is a later row. The loop runs until no "<tr" is left anywhere after
		// the table start.
		while ((index1 = html.indexOf("<tr")) != -1) {
			TrainStation station = new TrainStation();
			index1 = html.indexOf("<td>", index1 + 1);
			// 站序
			index2 = html.indexOf("</td", index1 + 1);
			// Integer.parseInt here and Long.parseLong below throw NumberFormatException on
			// non-numeric cell text, which aborts the whole query.
			station.setSequence(Integer.parseInt(html.substring(index1 + 4, index2)));
			// 站名
			index1 = html.indexOf("<td>", index2 + 1);
			index1 = html.indexOf("<a", index1 + 1);
			index1 = html.indexOf(">", index1 + 1);
			index2 = html.indexOf("</a", index1 + 1);
			station.setStationName(html.substring(index1 + 1, index2));
			// 到时
			index1 = html.indexOf("<td>", index2 + 1);
			index2 = html.indexOf("</td", index1 + 1);
			station.setArriveTime(html.substring(index1 + 4, index2));
			// 发时
			index1 = html.indexOf("<td>", index2 + 1);
			index2 = html.indexOf("</td", index1 + 1);
			station.setLeaveTime(html.substring(index1 + 4, index2));
			// 停靠
			index1 = html.indexOf("<td>", index2 + 1);
			index2 = html.indexOf("</td", index1 + 1);
			station.setDays(html.substring(index1 + 4, index2));
			// 里程
			index1 = html.indexOf("<td>", index2 + 1);
			index2 = html.indexOf("</td", index1 + 1);
			station.setKilometer(Long.parseLong(html.substring(index1 + 4, index2)));
			html = html.substring(index2);
			stations.add(station);
		}
		train.setStations(stations);
		// A detail page always yields exactly one message holding the whole train.
		InstanceMessage m = (InstanceMessage) msg.clone();
		m.setText(train.toString());
		trains.add(m);
		return trains;
		 
	}
	
	/**
	 * Every row starting with the exact tag <tr align=center bgcolor=#ffffff> yields one Train,
	 * read in order from the first anchor (name), the next cell (type), two anchors (start and end
	 * stations) and the next cell (distance). An empty list is returned when no such row exists.
	 */
	private List<InstanceMessage> parseTrainList2(InstanceMessage msg,String htmlText){
		List<InstanceMessage> trains = new ArrayList<InstanceMessage>();
		if(htmlText.indexOf("您查询的车次不存")!=-1){
			InstanceMessage m = (InstanceMessage) msg.clone();
			m.setText("您查询的车次不存");
			trains.add(m);
			return trains;
		}
		
		int index1=0;
		int index2=0;
		while((index1=htmlText.indexOf("<tr align=center bgcolor=#ffffff>"))!=-1){
			Train train = new Train();
			index1 = htmlText.indexOf("<a", index1+1);
			index1 = htmlText.indexOf(">",index1+1);
			index2 = htmlText.indexOf("<",index1+1);
			train.setName(htmlText.substring(index1+1,index2));
			//车型
			index1 = htmlText.indexOf("<td", index2+1);
			index1 = htmlText.indexOf(">",index1+1);
			index2 = htmlText.indexOf("<",index1+1);
			train.setType(htmlText.substring(index1+1,index2));
			//起始站
			index1 = htmlText.indexOf("<a", index2+1);
			index1 = htmlText.indexOf(">",index1+1);
			index2 = htmlText.indexOf("<",index1+1);
			train.setStartStation(htmlText.substring(index1+1,index2));
			
			//终点站
			index1 = htmlText.indexOf("<a", index2+1);
			index1 = htmlText.indexOf(">",index1+1);
			index2 = htmlText.indexOf("<",index1+1);
			train.setEndStation(htmlText.substring(index1+1,index2));
			
			
			//全程
			index1 = htmlText.indexOf("<td", index2+1);
			index1 = htmlText.indexOf(">",index1+1);
			index2 = htmlText.indexOf("<",index1+1);
			train.setKilometer(htmlText.substring(index1+1,index2));
			// Dropping the text through the last value moves past this row's start tag, so the
			// while condition finds the next row.
			htmlText = htmlText.substring(index2+1);
			InstanceMessage m = (InstanceMessage) msg.clone();
			m.setText(train.toString());
			trains.add(m);
		}
		return trains;
	}
	
	/**
	 * Parses the list of all trains after the column header "列车车次/运行区间". If that header is
	 * missing, indexOf gives -1 and substring(0) keeps the whole text.
	 */
	private List<InstanceMessage> parseTrainList1(InstanceMessage msg, String htmlText) {
		List<InstanceMessage> trains = new ArrayList<InstanceMessage>();
		if(htmlText.indexOf("无效的查询请求")!=-1){
			InstanceMessage m = (InstanceMessage) msg.clone();
			m.setText("无效的查询请求");
			trains.add(m);
			return trains;
		}
		int index1 = 0;
		int index2 = 0;
		index1 = htmlText.indexOf("列车车次/运行区间");
		htmlText = htmlText.substring(index1+1);
		// Any later "<tr" counts as a row, so parsing continues until the text holds no more row
		// tags.
		while((index1=htmlText.indexOf("<tr"))!=-1){
			Train train = new Train();
			index1 = htmlText.indexOf("<a", index1+1);
			index1 = htmlText.indexOf(">",index1+1);
			index2 = htmlText.indexOf("<",index1+1);
			String temp = htmlText.substring(index1+1,index2);
			
			// The anchor text has the form name(start―end); for example "K1(A―B)" gives name K1,
			// start A and end B. A text without "(" makes substring(0, -1) throw.
			int temp1 = temp.indexOf("(");
			int temp2 = temp.indexOf("―");
			int temp3 = temp.indexOf(")");
			train.setName(temp.substring(0,temp1));
			train.setStartStation(temp.substring(temp1+1,temp2));
			train.setEndStation(temp.substring(temp2+1,temp3));
			//发车时间
			index1 = htmlText.indexOf("<td", index2+1);
			index1 = htmlText.indexOf(">",index1+1);
			index2 = htmlText.indexOf("<",index1+1);
			train.setStartTime(htmlText.substring(index1+1,index2));
			//到达时间
			index1 = htmlText.indexOf("<td", index2+1);
			index1 = htmlText.indexOf(">",index1+1);
			index2 = htmlText.indexOf("<",index1+1);
			train.setEndTime(htmlText.substring(index1+1,index2));
			//全程
			index1 = htmlText.indexOf("<td", index2+1);
			index1 = htmlText.indexOf(">",index1+1);
			index2 = htmlText.indexOf("<",index1+1);
			train.setAllTime(htmlText.substring(index1+1,index2));
			
			//里程
			index1 = htmlText.indexOf("<td", index2+1);
			index1 = htmlText.indexOf(">",index1+1);
			index2 = htmlText.indexOf("<",index1+1);
			train.setKilometer(htmlText.substring(index1+1,index2));
			
			htmlText = htmlText.substring(index2+1);
			InstanceMessage m = (InstanceMessage) msg.clone();
			m.setText(train.toString());
			trains.add(m);
		}
		return trains;
	}
}
