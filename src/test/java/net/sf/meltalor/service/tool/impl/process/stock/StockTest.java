/*
 * Exercises the stock biz code through Recorder.ask (list, detail, add and del for favourites,
 * notify). It also calls the price fetcher StockPriceQuery1 and StockNotifyTask directly with the
 * shared DAO. Each test uses its own contact. pricesThenOneAlert depends on its order: the alerts
 * are stored, prices are fetched into T_STOCK, then the notify task compares them and pushes a
 * message onto the response Queue. The test drains that queue until it finds its own contact.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import static net.sf.meltalor.service.tool.impl.Recorder.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.tool.impl.Recorder;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.impl.Queue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The stock jobs as the tool service joins them (bizCode stock), with the sample Sina pages of the web stand-in,
 * and the two scheduled beans as spring_tool.xml wires them. The cache of StockInfoQuery is shared by the JVM, so
 * each test asks for the codes it needs itself.
 */
public class StockTest {

	private static TiSqlDao sqlDao;

	@BeforeAll
	public static void web() throws Exception {
		Recorder.web();
		sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	}

	@Test
	public void listAndDetail() throws Throwable {
		String c = "list@test";
		// list with no code gives a help line, not an exception.
		assertEquals("您没有指定要查询的股票!|", ask(c, "stock", "list").texts());
		String list = ask(c, "stock", "list 000711,600000").texts();
		assertTrue(list.startsWith("(Y)天伦置业[000711][15:03:04] 成交价: 13.05 涨幅: [.50/3.98%] 成交量: 85234"), list);
		assertTrue(list.contains("|(N)浦发银行[600000][15:03:04] 成交价: 24.86"), list);
		// a name through the lookup page, then stored
		assertTrue(ask(c, "stock", "list 华谊兄弟").texts().startsWith("(Y)华谊兄弟[300027]"));
		assertEquals(1, sqlDao.qryBySQLName("QRY_STOCK_BY_CODE", new Object[] {"300027"}).size());
		String detail = ask(c, "stock", "detail 000711").texts();
		assertTrue(detail.contains("五档报价:\r\n卖5  13.09  1300股\r\n"), detail);
		assertTrue(detail.contains("买1  13.04  1200股\r\n"), detail);
		assertTrue(detail.endsWith("走势图:\r\nhttp://image2.sinajs.cn/newchart/min/n/sz000711.gif|"), detail);
	}

	@Test
	public void shortNameIsPaddedForDisplayOnly() {
		// A three-character name is padded with a full-width space in toString only; the getter
		// still returns the name unchanged.
		Stock stock = new Stock("000002");
		stock.setStockName("万科Ａ");
		assertTrue(stock.toString().startsWith("(0)万科Ａ　[000002]"));
		assertEquals("万科Ａ", stock.getStockName());
	}

	@Test
	public void favourites() throws Throwable {
		String c = "fav@test";
		assertEquals("您已成功添加自选股|", ask(c, "stock", "add 000711,600000").texts());
		String list = ask(c, "stock", "list").texts();
		assertTrue(list.contains("天伦置业[000711]") && list.contains("浦发银行[600000]") && !list.contains("收益"), list);
		// Amount 1000 at 12.5 makes list show a gain: (13.05 − 12.5) × 1000 = 550, with 13.05 the
		// price list reports for 000711.
		ask(c, "stock", "add 000711 1000 12.5");
		assertTrue(ask(c, "stock", "list").texts().contains("[13.18-12.51] 收益: [550]|"));
		// one contact's amount and price are not another's
		assertFalse(ask("other@test", "stock", "list 000711").texts().contains("收益"));
		assertEquals("您已成功删除自选股|", ask(c, "stock", "del 000711").texts());
		assertFalse(ask(c, "stock", "list").texts().contains("000711"));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ask(c, "stock", "add 999999"));
		assertEquals("您输入的股票代码不存在", e.getMessage());
	}

	@Test
	public void pricesThenOneAlert() throws Throwable {
		String c = "notify@test";
		ask(c, "stock", "list 000711,600000");
		// 000999 has no quote, so the price fetch below must leave its row empty.
		sqlDao.updateBySQLName("ADD_STOCKCODE", new Object[] {"000999", "无报价", "wbj"});
		// 13.05 is above 12.9, so this alert fires; 600000 at 24.86 stays below 30 and does not.
		assertEquals("已经成功添加股票提醒设置|", ask(c, "stock", "notify 000711 > 12.9").texts());
		ask(c, "stock", "notify 600000 > 30");
		// a bad price: the digit error; a missing one: the help text
		assertThrows(NumberFormatException.class, () -> ask(c, "stock", "notify 000711 > abc"));
		assertThrows(IllegalArgumentException.class, () -> ask(c, "stock", "notify 000711 >"));

		StockPriceQuery1 prices = new StockPriceQuery1();
		prices.setSqlDao(sqlDao);
		// Writes CURRENTPRICE and CURRENTTIME into T_STOCK for every stored code that has a quote.
		prices.qryAllPriceFromWeb();
		assertEquals("13.05 2009-09-25 15:03:04", price("000711"));
		// an empty quote leaves the price alone
		assertEquals("null null", price("000999"));

		StockNotifyTask task = new StockNotifyTask();
		task.setSqlDao(sqlDao);
		task.notifyTask();
		// Messages for other contacts may already be queued, so they are skipped; the timeout ends
		// the loop after five seconds if no alert for c arrives.
		InstanceMessage alert = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			InstanceMessage msg;
			do {
				msg = (InstanceMessage) Queue.popResponse();
			} while (!c.equals(msg.getContact()));
			return msg;
		});
		assertEquals("[提醒]\r\n天伦置业[000711]已经达到您设定的12.9元的价位", alert.getText());
		assertEquals("robot@test", alert.getRobot());
		assertEquals(0xFF0000, alert.getColor());
		// sent once: only the alert not reached is left
		assertEquals("[600000]", codes(c).toString());

		// A code with no condition deletes that alert.
		assertEquals("已经成功删除提醒设置|", ask(c, "stock", "notify 600000").texts());
		ask(c, "stock", "notify 000711 < 10");
		// A bare notify leaves no rows, including the 000711 alert added just before.
		ask(c, "stock", "notify");
		assertEquals("[]", codes(c).toString());
	}

	/**
	 * Concatenation turns two SQL NULLs into "null null".
	 */
	private static String price(String code) {
		Map row = (Map) sqlDao.qryBySQLText("SELECT CURRENTPRICE, CURRENTTIME FROM T_STOCK WHERE STOCKCODE=?",
				new Object[] {code}).get(0);
		return row.get("CURRENTPRICE") + " " + row.get("CURRENTTIME");
	}

	private static List<Object> codes(String contact) {
		return sqlDao.qryBySQLText("SELECT STOCKCODE FROM T_STOCKNOTIFY WHERE CONTACTEMAIL=? ORDER BY STOCKCODE",
				new Object[] {contact}).stream().map(row -> ((Map) row).get("STOCKCODE")).toList();
	}
}
