package net.sf.meltalor.service.tool.impl;

import static net.sf.meltalor.service.tool.impl.Recorder.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tool jobs that read web sites, as ToolReqHandleFactory joins them, on the web stand-in's sample pages
 * (stubs/web/pages); the downloaders that fill what find person and luck birth / list read.
 */
public class WebJobsTest {

	private static final String C = "web@test";

	@BeforeAll
	public static void web() throws Exception {
		Recorder.web();
	}

	private static String text(String bizCode, String text) throws Throwable {
		return ask(C, bizCode, text).texts();
	}

	private static String error(String bizCode, String text) {
		return assertThrows(IllegalArgumentException.class, () -> ask(C, bizCode, text)).getMessage();
	}

	@Test
	public void train() throws Throwable {
		assertTrue(text("train", "k181").contains("\r\n2   杭州    08:58   09:06   201\r\n3   金华西"));
		assertEquals("T110[上海-北京]空调特快\r\n发车:19:32  到达:09:39  \r\n耗时:14小时7分\r\n硬座:179\r\n硬卧:327\r\n软卧:503\r\n|"
				+ "Z22[上海-北京]直达特快\r\n发车:19:10  到达:07:07  \r\n耗时:11小时57分\r\n硬卧:327\r\n软卧:499\r\n|", text("train", "上海 北京"));
		assertEquals("您查询的车次不存在", error("train", "k9999"));
		assertEquals("您查询的车次不存在", error("train", "上海 拉萨"));
	}

	@Test
	public void weather() throws Throwable {
		assertEquals("上海\r\n10日星期四\r\n白天 多云 高温 12℃ 东北风 3-4级\r\n夜间 阴 低温 6℃ 北风 微风|"
				+ "11日星期五\r\n白天 小雨 高温 9℃ 北风 4-5级\r\n夜间 小雨 低温 5℃ 北风 3-4级|", text("weather", "上海"));
		assertTrue(text("weather", "北京").endsWith("夜间 晴 低温 -9℃ 北风 微风|"));
		Recorder none = ask(C, "weather", "火星");
		assertTrue(none.texts().startsWith("您输入的城市天气信息不存在"));
		assertEquals(0xff0000, none.answers.get(0).getColor());
	}
}
