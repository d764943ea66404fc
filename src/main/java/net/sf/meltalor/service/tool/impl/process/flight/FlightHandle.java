package net.sf.meltalor.service.tool.impl.process.flight;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 航班查询: flight 出发城市 到达城市 [yyyyMMdd,缺省为今天]<br>
 * 航班搜索页(JSON): {"flights":[{no, company, from, to, depart, arrive, price}]}
 */
public class FlightHandle implements RequestHandle {
	protected static Logger logger = Logger.getLogger(FlightHandle.class);
	private static final String FLIGHT_URL = "http://jipiao.kuxun.cn/flightsearch.php?";

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) throws IOException, ParseException {
		callback.success(getFlightInfo(msg));
	}

	public List<InstanceMessage> getFlightInfo(InstanceMessage msg) throws IOException, ParseException {
		String[] commands = msg.getText().split(" |,");
		if (commands.length < 3) {
			throw new IllegalArgumentException();
		}
		SimpleDateFormat formatD2 = new SimpleDateFormat("yyyyMMdd");
		formatD2.setLenient(false);
		Date date = commands.length > 3 ? formatD2.parse(commands[3]) : new Date();
		String url = FLIGHT_URL + "from=" + URLEncoder.encode(commands[1], "utf-8") + "&to="
				+ URLEncoder.encode(commands[2], "utf-8") + "&date=" + new SimpleDateFormat("yyyy-MM-dd").format(date);
		List<InstanceMessage> list = new ArrayList<InstanceMessage>();
		for (String flight : parseFlight(StringHtml.downloadHtml(url, "utf-8"))) {
			InstanceMessage m = (InstanceMessage) msg.clone();
			m.setText(flight);
			list.add(m);
		}
		return list;
	}

	private List<String> parseFlight(String html) {
		List<String> flights = new ArrayList<String>();
		try {
			JSONArray array = new JSONObject(html).getJSONArray("flights");
			for (int i = 0; i < array.length(); i++) {
				JSONObject f = array.getJSONObject(i);
				flights.add(f.getString("no") + " " + f.getString("company") + "\r\n" + f.getString("from") + "-"
						+ f.getString("to") + "  起飞:" + f.getString("depart") + "  到达:" + f.getString("arrive")
						+ "\r\n票价:" + f.getString("price"));
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException("您查询的航班不存在");
		}
		if (flights.size() == 0) {
			throw new IllegalArgumentException("您查询的航班不存在");
		}
		return flights;
	}
}
