/*
 * Runs the web-reading tool jobs through Recorder.ask for one contact and checks the reply texts
 * and refusal messages produced from fixed sample pages. Train, StringHtml.downloadHtml, the
 * downloaders and HotNewsDownload are also called directly. texts() gives each answer followed by
 * |, and refusals are read through error() as IllegalArgumentException messages.
 * pageLongerThanOneRead serves its own page from a local HttpServer instead.
 * downloadersFillPersonBirthAndStar must run each downloader before the asks that depend on it.
 */
package net.sf.meltalor.service.tool.impl;

import static net.sf.meltalor.service.tool.impl.Recorder.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.tool.download.DownloadMingRen;
import net.sf.meltalor.service.tool.download.LuckDownload;
import net.sf.meltalor.service.tool.impl.process.LuckHandleFromWeb;
import net.sf.meltalor.service.tool.impl.process.Train;
import net.sf.meltalor.service.tool.impl.process.news.HotNewsDownload;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The tool jobs that read web sites, as ToolReqHandleFactory joins them, on the web stand-in's sample pages
 * (stubs/web/pages); the downloaders that fill what find person and luck birth / list read.
 */
public class WebJobsTest {

	/**
	 * One contact for every ask in this class; the asks here depend on no per-contact state.
	 */
	private static final String C = "web@test";

	@BeforeAll
	public static void web() throws Exception {
		Recorder.web();
	}

	private static String text(String bizCode, String text) throws Throwable {
		return ask(C, bizCode, text).texts();
	}

	/**
	 * Fails unless the ask throws IllegalArgumentException; returns its message, which may be null
	 * (see flight).
	 */
	private static String error(String bizCode, String text) {
		return assertThrows(IllegalArgumentException.class, () -> ask(C, bizCode, text)).getMessage();
	}

	@Test
	public void train() throws Throwable {
		// A lower-case train number is accepted; only one slice of the stop table is pinned.
		assertTrue(text("train", "k181").contains("\r\n2   杭州    08:58   09:06   201\r\n3   金华西"));
		// Two station names give every train between them, one answer each.
		assertEquals("T110[上海-北京]空调特快\r\n发车:19:32  到达:09:39  \r\n耗时:14小时7分\r\n硬座:179\r\n硬卧:327\r\n软卧:503\r\n|"
				+ "Z22[上海-北京]直达特快\r\n发车:19:10  到达:07:07  \r\n耗时:11小时57分\r\n硬卧:327\r\n软卧:499\r\n|", text("train", "上海 北京"));
		assertEquals("您查询的车次不存在", error("train", "k9999"));
		assertEquals("您查询的车次不存在", error("train", "上海 拉萨"));
		// a train without a fare shows none
		Train train = new Train();
		train.setName("K181");
		train.setStartStation("上海");
		train.setEndStation("杭州");
		assertEquals("K181[上海-杭州]\r\n", train.toString());
	}

	@Test
	public void weather() throws Throwable {
		assertEquals("上海\r\n10日星期四\r\n白天 多云 高温 12℃ 东北风 3-4级\r\n夜间 阴 低温 6℃ 北风 微风|"
				+ "11日星期五\r\n白天 小雨 高温 9℃ 北风 4-5级\r\n夜间 小雨 低温 5℃ 北风 3-4级|", text("weather", "上海"));
		assertTrue(text("weather", "北京").endsWith("夜间 晴 低温 -9℃ 北风 微风|"));
		// An unknown city is not an exception: it is a reply whose first answer is coloured
		// 0xff0000.
		Recorder none = ask(C, "weather", "火星");
		assertTrue(none.texts().startsWith("您输入的城市天气信息不存在"));
		assertEquals(0xff0000, none.answers.get(0).getColor());
	}

	@Test
	public void find() throws Throwable {
		// find picks its lookup from the shape of the input: an IP address, a seven-digit phone
		// prefix, a place name, a six-digit postcode, a three-digit area code, an eighteen-digit
		// ID number, or a four-digit MMdd.
		assertEquals("本站主数据：上海市 电信|", text("find", "203.0.113.10"));
		assertEquals("本站主数据：北京市 联通|", text("find", "198.51.100.7"));
		assertTrue(text("find", "1350923").contains("\r\n卡号归属地 广东 广州\r\n卡 类 型 移动全球通卡\r\n"));
		assertEquals("天津市 邮编:300000 区号:022\r\n天津市 和平区 邮编:300041 区号:022|", text("find", "天津"));
		assertEquals("邮编200336 上海市 长宁区\r\n区号 021|", text("find", "200336"));
		assertEquals("区号022 天津市\r\n邮编 300000|", text("find", "022"));
		assertTrue(text("find", "110101198001010000").contains("出生日期 1980年01月01日\r\n发证地 北京市 东城区"));
		// MMdd is the history of that day
		TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
		// MERGE keyed on HISTORYDATE keeps a rerun from adding a second row for 1128.
		sqlDao.updateBySQLText("MERGE INTO T_HISTORY (HISTORYDATE, HISTORY) KEY (HISTORYDATE) VALUES ('1128', '历史上的11月28日')", null);
		assertEquals("历史上的11月28日|", text("find", "1128"));
		// a page without the result marker
		assertEquals("您查询的数据不存在!", error("find", "0.0.0.0"));
		assertEquals("对不起，机器人没有找到结果", error("find", "1300000"));
	}

	@Test
	public void luckStarHlName() throws Throwable {
		// luck takes a sub-command (star, hl, name) and its arguments after it.
		assertEquals("综合运势:★★★★\r\n爱情运势:★★★\r\n幸运颜色:红色\r\n今日提醒:做事果断,但别冲动。|", text("luck", "star 白羊"));
		assertTrue(text("luck", "star sy w").endsWith("本周提醒:多听朋友的意见。|"));
		assertEquals("公历:2010年1月2日 星期六\r\n农历:己丑年 十一月十八\r\n宜:祭祀 祈福 出行\r\n忌:动土 破土|", text("luck", "hl 20100102"));
		assertTrue(text("luck", "hl 20101020").contains("宜:嫁娶 开市 入宅"));
		// name takes a phone number, one full name, or two names, and each gives a differently
		// shaped reply.
		assertEquals("您查询的号码:13812345678\r\n吉凶:大吉 此数为进取之数,事业有成,名利双收。|", text("luck", "name 13812345678"));
		assertEquals("张三 姓名评分:86分\r\n天格:12 人格:4 地格:4\r\n总评:性格温和,做事踏实。|", text("luck", "name 张三"));
		assertEquals("张三 与 李四\r\n缘分指数:82分 两人性格互补,相处融洽。|", text("luck", "name 张三 李四"));
		// A single character is refused as a name.
		assertEquals("请输入正确的中文姓名", error("luck", "name 张"));
		assertEquals("没有查到您要的信息,请确认参数输入是否正确", error("luck", "star 白样"));
	}

	@Test
	public void fy() throws Throwable {
		// Chinese and English words both go through the dictionary page first.
		assertEquals("中国\r\n\r\nchina; the middle kingdom|", text("fy", "中国"));
		assertEquals("apple\r\n\r\nn. 苹果,苹果树|", text("fy", "apple"));
		// what the Baidu page lacks goes to the translate service
		assertEquals("How are you?|", text("fy", "你好吗"));
		assertEquals("我是一个学生|", text("fy", "i am a student"));
		assertEquals("抱歉没有查到翻译结果!", error("fy", "哈哈哈"));
	}

	@Test
	public void bus() throws Throwable {
		// City plus line gives the route; city plus two stops gives the routes between them, two
		// answers for this pair.
		assertEquals("[71路]\r\n延安东路外滩-申昆路枢纽站 5:00-23:00 票价2元\r\n上行:延安东路外滩 西藏中路 人民广场 静安寺 中山公园 申昆路枢纽站\r\n"
				+ "下行:申昆路枢纽站 中山公园 静安寺 人民广场 西藏中路 延安东路外滩|", text("bus", "上海 71路"));
		Recorder pair = ask(C, "bus", "上海 人民广场 徐家汇");
		assertEquals(2, pair.answers.size());
		assertTrue(pair.answers.get(1).getText().startsWith("[49路]\r\n汉口路-徐家汇"));
		// A city the job does not cover is refused before any line lookup.
		assertEquals("非常抱歉,您输入的拉萨公交信息不在指定城市内", error("bus", "拉萨 1路"));
		assertEquals("您输入的车次或站台不正确", error("bus", "上海 999路"));
		// a page longer than one read keeps the characters at the edge whole
		assertTrue(text("bus", "上海 人民广场 静安寺").endsWith("陕西北路 威海路 黄陂北路 人民广场|"));
	}

	@Test
	public void flight() throws Throwable {
		assertEquals("MU5101 东方航空\r\n上海虹桥-北京首都  起飞:07:00  到达:09:10\r\n票价:经济舱1130元|"
				+ "CA1502 中国国际航空\r\n上海虹桥-北京首都  起飞:08:30  到达:10:45\r\n票价:经济舱980元|", text("flight", "上海 北京 20101020"));
		// no date: today's flights
		assertTrue(text("flight", "上海 北京").startsWith("MU5101 东方航空"));
		assertEquals("您查询的航班不存在", error("flight", "上海 拉萨 20101020"));
		// Month 13 fails in date parsing, and that ParseException reaches the caller as is.
		assertThrows(ParseException.class, () -> ask(C, "flight", "上海 北京 20101320"));
		// With only one city the refusal is an IllegalArgumentException whose message is null.
		assertNull(error("flight", "上海"));
	}

	@Test
	public void pageLongerThanOneRead() throws Exception {
		// One ASCII letter then 800 two-character words: 1601 characters, 3201 bytes in GBK. The
		// single leading byte puts every two-byte character off even boundaries, so a chunked read
		// can split one.
		StringBuffer text = new StringBuffer("a");
		for (int i = 0; i < 800; i++) {
			text.append("天气");
		}
		byte[] page = text.toString().getBytes("GBK");
		// Port 0 lets the system pick a free port on loopback; the real port is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The request body is drained before replying, since the overloads below may send one.
			exchange.getRequestBody().readAllBytes();
			// The exact length is declared, so the client reads a fixed-length body.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// The same empty map serves as every map argument of the longer overloads.
			Map<String, String> args = new HashMap<String, String>();
			assertEquals(text.toString(), StringHtml.downloadHtml(url, "GBK"));
			assertEquals(text.toString(), StringHtml.downloadHtml(url, args, "GBK", "GBK"));
			assertEquals(text.toString(), StringHtml.downloadHtml(url, args, args, "GBK", "GBK"));
		} finally {
			// In finally so a failed assertion still frees the port.
			server.stop(0);
		}
	}

	@Test
	public void downloadersFillPersonBirthAndStar() throws Throwable {
		// the index's dead link (杜甫) skips that person only
		new DownloadMingRen().storeMingRen();
		assertEquals("[李白]\r\n李白(701-762),字太白,号青莲居士,唐代诗人,被后人誉为诗仙。|", text("find", "person 李白"));
		assertTrue(text("find", "person 鲁迅").startsWith("[鲁迅]\r\n鲁迅(1881-1936)"));
		LuckDownload luck = new LuckDownload();
		// downloadBirth must run before the birth asks, which read what it stored.
		luck.downloadBirth();
		assertEquals("摩羯座|", text("luck", "birth 0101 1"));
		assertEquals("稳重踏实,重视责任,不轻易表露感情。|", text("luck", "birth 0102 2"));
		// The date can also be given as month and day in Chinese form.
		assertEquals("生日花:水仙 花语:自尊|", text("luck", "birth 1月2日 3"));
		// downloadStar fills what the list asks read; terms are joined with + and end with o.
		luck.downloadStar();
		assertEquals("浪漫温柔,富有同情心,容易相信别人。|", text("luck", "list 双鱼+o"));
		assertEquals("勇敢自信,行动力强,有领导才能。|", text("luck", "list 虎+o"));
		assertEquals("热情大方,感情丰富,做事有冲劲。|", text("luck", "list sy+h+o"));
		assertEquals("速配星座:巨蟹座,天蝎座。|", text("luck", "list 双鱼+虎+o 2"));
		// a day without its page is told as a failure; an unknown star as wrong input
		List<Throwable> failed = new ArrayList<Throwable>();
		// The anonymous Recorder records failures instead of its default handling; day 1231 has no
		// page, so exactly one failure is reported rather than an exception thrown.
		new LuckHandleFromWeb().handle(new InstanceMessage("", "", "luck birth 1231 1"), new Recorder() {
			public void failure(Throwable t) {
				failed.add(t);
			}
		});
		assertEquals(1, failed.size());
		// An unknown star name is thrown straight from handle, not passed to failure.
		assertThrows(IllegalArgumentException.class,
				() -> new LuckHandleFromWeb().handle(new InstanceMessage("", "", "luck star 白样"), new Recorder()));
	}

	@Test
	public void hotNewsPage() throws Throwable {
		// The news page is fetched with gb2312 and must decode to readable Chinese.
		assertTrue(HotNewsDownload.downloadHtml("http://top.sports.sina.com.cn/ws/GetTopDataList.php?top_type=day&top_cat=all"
				+ "&top_time=20101020&top_show_num=20&top_order=ASC&js_var=all_1_data", "gb2312").contains("中超联赛第25轮战报"));
	}
}
