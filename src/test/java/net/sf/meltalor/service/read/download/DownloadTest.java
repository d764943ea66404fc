package net.sf.meltalor.service.read.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.sf.meltalor.service.management.impl.Recorder;
import net.sf.meltalor.service.read.download.english.DownloadEnglish1;
import net.sf.meltalor.service.read.download.iq.DownloadIq1;
import net.sf.meltalor.service.read.download.iq.DownloadIq2;
import net.sf.meltalor.service.read.download.iq.DownloadIq3;
import net.sf.meltalor.service.read.download.iq.DownloadIq5;
import net.sf.meltalor.service.read.download.iq.DownloadIq6;
import net.sf.meltalor.service.read.download.iq.DownloadIq7;
import net.sf.meltalor.service.read.download.iq.DownloadIq8;
import net.sf.meltalor.service.read.download.joke.DownloadJoke1;
import net.sf.meltalor.service.read.download.joke.DownloadJoke2;
import net.sf.meltalor.service.read.download.joke.DownloadJoke4;
import net.sf.meltalor.service.read.download.joke.DownloadJoke5;
import net.sf.meltalor.service.read.download.joke.DownloadJoke6;
import net.sf.meltalor.service.read.download.joke.DownloadJoke7;
import net.sf.meltalor.service.read.download.novel.DownloadNovel2;
import net.sf.meltalor.service.read.download.novel.DownloadNovel4;
import net.sf.meltalor.service.read.download.novel.XXXDownloadNovel3;
import net.sf.meltalor.service.read.impl.process.Iq;
import net.sf.meltalor.service.read.impl.process.Joke;
import net.sf.meltalor.service.read.impl.process.NovelPage;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import webstub.WebStandIn;

/**
 * The downloaders walk the sample pages of the web stand-in (their HTTP proxy) and store the rows that the read
 * service and EveryDayEvent then answer with.
 */
public class DownloadTest {

	private static TiSqlDao sqlDao;

	/**
	 * One directory for the whole class: every through() call writes into it, and a file from an
	 * earlier call stays unless the same path is written again.
	 */
	@TempDir
	static File pages;

	@BeforeAll
	public static void start() throws Exception {
		sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
		// the web stand-in, as the tool tests start it
		net.sf.meltalor.service.tool.impl.Recorder.web();
	}

	@Test
	public void jokes() {
		new DownloadJoke1().storeJoke();
		new DownloadJoke7().storeJoke();
		// the type comes from the page; both list pages of 冷笑话 are walked
		List<Object> lx = read("QRY_JOKE_BY_TYPE", "lx", Joke.class);
		assertTrue(lx.contains("[企鹅]\r\n一只企鹅问另一只企鹅:\"你为什么穿着燕尾服?\"\r\n另一只说:\"谁说我穿了?\""), lx.toString());
		assertTrue(lx.contains("[蚊子]\r\n蚊子对妈妈说:\"今天我去看演唱会了,大家都为我鼓掌。\""), lx.toString());
		List<Object> dx = read("QRY_JOKE_BY_TYPE", "dx", Joke.class);
		assertTrue(dx.contains("天气预报说今天有雨,所以我带了伞,结果伞被雨淋湿了。"), dx.toString());
		assertTrue(dx.contains("祝你每天都开心,就像月底发工资的那一天。"), dx.toString());
	}

	@Test
	public void iqs() throws Exception {
		new DownloadIq1().storeIq();
		new DownloadIq2().storeIq();
		new DownloadIq5().storeIq();
		new DownloadIq6().storeIq();
		new DownloadIq7().storeIq();
		new DownloadIq8().storeIq();
		// DownloadIq3 reads up to ten questions from its page; this one has one
		Method parse = DownloadIq3.class.getDeclaredMethod("parseIq", String.class);
		parse.setAccessible(true);
		parse.invoke(new DownloadIq3(), "问题：<font color=\"#020202\">什么针不能缝衣?</font>答案：<font color=\"#666666\">指南针</font><br>");
		List<Object> zl = read("QRY_IQ_BY_TYPE", "zl", Iq.class);
		for (String q : new String[] {"什么书在书店里买不到?:秘书", "什么路最窄?:冤家路窄", "什么动物最怕冷?:企鹅,它总穿着礼服",
				"什么东西打破了才能用?:鸡蛋", "什么东西倒过来会增加一半?:数字6", "什么桥下没有水?:立交桥", "什么针不能缝衣?:指南针"}) {
			assertTrue(zl.contains(q), q + " in " + zl);
		}
		// the page of DownloadIq1 gives no answer to its second question
		assertFalse(zl.toString().contains("什么东西天气越热它爬得越高?:"), zl.toString());
		List<Object> xl = read("QRY_IQ_BY_TYPE", "xl", Iq.class);
		assertTrue(xl.contains("你最喜欢哪种颜色?\r\nA.红色\r\nB.蓝色:A:你热情开朗,喜欢交朋友\r\nB:你冷静理智,做事有条理\r\n"), xl.toString());
		// answers in double quotes only
		assertTrue(xl.contains("你睡觉时通常是什么姿势?\r\nA.侧睡\r\nB.仰睡:A:你性格随和,容易相处\r\nB:你自信大方,敢作敢为\r\n"), xl.toString());
	}

	@Test
	public void novels() {
		new DownloadNovel2().storeNovels();
		NovelPage first = (NovelPage) sqlDao.qryBySQLName("QRY_PAGE_BY_TITLE", new Object[] {"江湖夜雨"}, NovelPage.class).get(0);
		assertEquals("第一章 夜雨\r\n夜雨落在客栈的屋檐上,少年推门走了进来。\r\n", first.getContent());
		// the next chapter comes from nextUrl of book_srv.php
		NovelPage next = (NovelPage) sqlDao.qryBySQLName("QRY_PAGE_BY_PAGE", new Object[] {first.getNovelId(), 2}, NovelPage.class).get(0);
		assertEquals("第二章 比剑\r\n第二天清晨,院子里已经站满了看比剑的人。\r\n", next.getContent());
		assertEquals(1, sqlDao.qryBySQLName("QRY_NOVEL_SEARCH_AUTHOR", new Object[] {"陈静", 1, 1}).size());

		// ids go on after the highest one, here a novel's id past the row count (as after a deletion)
		sqlDao.updateBySQLText("INSERT INTO T_NOVEL(NOVELID,TITLE) SELECT COUNT(*)+2,'旧书' FROM T_NOVEL", null);
		new DownloadNovel4().storeNovels();
		new XXXDownloadNovel3().storeNovels();
		// the chapters of DownloadNovel4 (红楼梦) and XXXDownloadNovel3 (三国演义)
		List<Object> pages = new ArrayList<Object>();
		for (Object row : sqlDao.qryBySQLText("SELECT P.CONTENT FROM T_NOVEL N, T_NOVELPAGE P WHERE N.NOVELID=P.NOVELID AND N.TITLE IN ('红楼梦','三国演义')", null)) {
			pages.add(((Map<?, ?>) row).get("CONTENT"));
		}
		assertTrue(pages.contains("第二回\r\n这一回讲一户人家的往事。"), pages.toString());
		assertTrue(pages.contains("第二回 张翼德怒鞭督邮\r\n且说董卓字仲颖,陇西临洮人也。"), pages.toString());
	}

	@Test
	public void english() throws Throwable {
		new DownloadEnglish1().storeEnglish();
		// a contact's first line of the day
		String texts = Recorder.ask("english@test", "log", "hello").texts();
		assertTrue(texts.contains("[每日一笑]\r\nteacher: why are you late?"), texts);
		assertTrue(texts.contains("[每日名言]\r\nknowledge is power."), texts);
		assertTrue(texts.contains("[每日一词]\r\ndaily"), texts);
		// a joke page without its saying, an idiom page without its item: the days after them are stored still
		through(() -> {
			new DownloadEnglish1().storeEnglish();
			return null;
		}, "www.hongen.com/eng/daily/joke/0101joke.htm", "<table><tr><td><object></object>Yak.</td></tr></table>",
				"www.hongen.com/eng/daily/idiom/0101idio.htm", "<html>no idiom today</html>",
				"www.hongen.com/eng/daily/word/MMddword.htm", "<table><tr><td><object></object>Zebra</td></tr></table>");
		// Stored text is lowercased: "Yak." is kept as "yak.".
		assertTrue(sqlDao.qryBySQLName("QRY_EVERYDAY", new Object[] {"0101"}).toString().contains("yak."));
		assertTrue(sqlDao.qryBySQLName("QRY_EVERYDAY", new Object[] {"1231"}).toString().contains("zebra"));
	}

	@Test
	public void pagesWithoutTheirMarks() throws Exception {
		// a listing page past the last or a joke page taken down, as the sites answered them: skipped, the rest kept
		String gone = "<html>页面不存在</html>";
		// Only the page with its marks gives an entry, as "[title]" CRLF text; the listing past
		// the last page and the removed joke are skipped.
		assertEquals("[[晚睡]\r\n早起的虫被鸟吃了。]", through(() -> new DownloadJoke4().qryJoke(),
				"happy.tom.com/book/index.html", "<div class=\"const\"><li><a href=\"/1.html\"></a><li><a href=\"/2.html\"></a></div>",
				"happy.tom.com/book/index_02.html", gone, "happy.tom.com/1.html", gone,
				"happy.tom.com/2.html", "<!---文章标题 b---><h2>晚睡</h2><P style=\"TEXT-INDENT: 2em\">早起的虫被鸟吃了。</P><TABLE>").toString());
		assertEquals("[[企鹅]\r\n企鹅不冷。]", through(() -> new DownloadJoke1().qryJoke(),
				"xiaohua.zol.com.cn/index", "<div class=\"hrList\"><a href=\"/l/1.html\">冷笑话</a></div><div class=\"hrT1 lan14b mt6\">",
				"xiaohua.zol.com.cn/l/1.html", "<div class=\"left_font\"><a href=\"/d/1.html\"></a></div><div class=\"left_font\"><a href=\"/d/2.html\"></a></div>",
				"xiaohua.zol.com.cn/d/1.html", gone, "xiaohua.zol.com.cn/d/2.html", "<div class=\"location\"><a href=\"/\">笑话</a><a href=\"/l/1.html\">冷笑话</a></div>"
						+ "<h1>企鹅</h1><div class=\"lastC\" style=\"word-wrap:break-word;word-break:break-all\">企鹅不冷。</div>").toString());
		assertEquals("[[买菜]\r\n丈夫买回两斤肉。]", through(() -> new DownloadJoke5().qryJoke(),
				"www.haha365.com/fqxh/index.htm", "<img src=\"/Pic/02.gif\"><a href=\"/1.htm\"></a><img src=\"/Pic/02.gif\"><a href=\"/2.htm\"></a>",
				"www.haha365.com/1.htm", gone, "www.haha365.com/2.htm", "<a  class=\"\" href=\"/joke/index.htm\" >笑话大全</a><a href=\"/fqxh/\">夫妻笑话</a>"
						+ "<td valign=bottom height=\"57\" class=\"l26\"><div>买菜</div></td><td id=fontzoom class=\"l17\">丈夫买回两斤肉。</td>").toString());
		assertEquals("[[零花钱]\r\n下个月少给点。]", through(() -> new DownloadJoke6().qryJoke(),
				"joke.pcpop.com/cr_joke/index.html", "<div class='jokea41'><a href='/1.html'></a></div><div class='jokea41'><a href='/2.html'></a></div>",
				"joke.pcpop.com/1.html", gone, "joke.pcpop.com/2.html", "<a href=\"/\">笑话大全首页</a><a href=\"/fq_joke/\">夫妻笑话</a>"
						+ "<div class=\"jokeb31\">零花钱<span class=\"gray\"></span></div><div class=\"jokeb32\">下个月少给点。</div>").toString());
		through(() -> {
			new DownloadJoke2().storeJoke();
			return null;
		}, "kuzhan.net/joke/jokes.asp@typeid=0&page=1", "function popjoke(id){open(\"gojokes.asp?id=\"+id)}<a href=\"javascript:popjoke(1)\"><a href=\"javascript:popjoke(2)\">",
				"kuzhan.net/joke/gojokes.asp@id=1", gone, "kuzhan.net/joke/gojokes.asp@id=2", "<img border=\"0\" src=\"images/nav.gif\"><img border=\"0\" src=\"images/nav.gif\"> 冷笑话<"
						+ "<font color=\"#000066\">吃瓜</font><p style=\"line-height:150%\">西瓜不甜。</p>");
		// Exactly one row: the missing joke page stores nothing.
		assertEquals(1, sqlDao.qryBySQLText("SELECT * FROM T_JOKE WHERE TITLE=?", new Object[] {"吃瓜"}).size());
	}

	// runs a download through a web stand-in of its own that serves these pages (file name, text) instead
	private static <T> T through(Callable<T> download, String... files) throws Exception {
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(pages, files[i]);
			file.getParentFile().mkdirs();
			// Pages are written as GBK bytes, so every text given here must be encodable in GBK.
			Files.write(file.toPath(), files[i + 1].getBytes("GBK"));
		}
		// Port 0 takes any free port, read back with getPort.
		WebStandIn web = WebStandIn.start(0, pages);
		String port = System.getProperty("http.proxyPort");
		// The download goes through this proxy only for this call; finally puts the old port back
		// even when the download throws.
		System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
		try {
			return download.call();
		} finally {
			System.setProperty("http.proxyPort", port);
			web.stop();
		}
	}

	// the rows of a type as the read service reads them, one by one: a joke as its text, a question as question:answer
	private static List<Object> read(String sqlName, String symbol, Class<?> bean) {
		List<Object> rows = new ArrayList<Object>();
		// n is the 1-based row number, raised until a query comes back empty.
		for (int n = 1;; n++) {
			List<?> list = sqlDao.qryBySQLName(sqlName, new Object[] {symbol, n}, bean);
			if (list.isEmpty()) {
				return rows;
			}
			Object row = list.get(0);
			// A question row as question:answer, any other row by its toString.
			rows.add(row instanceof Iq ? ((Iq) row).getQuestion() + ":" + ((Iq) row).getAnswer() : row.toString());
		}
	}
}
