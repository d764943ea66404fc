/*
 * Answers "luck" chat commands. It splits the message text on spaces or commas, picks a lookup by
 * the second token, and writes the answer back into the same message before handing it to the
 * callback's success. Star-sign forecasts and almanac pages are downloaded as HTML and cut down to
 * plain text. Birthday, combined-sign and dream answers come from named SQL queries run through
 * the Spring-provided DAO, and name requests go to LuckName. Three static maps, filled once by the
 * static initializer, turn sign, zodiac-animal and blood-type aliases into numeric codes for URLs
 * and query parameters.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

/**
 * 查询宝典
 *
 */
public class LuckHandle implements RequestHandle {

	protected static Logger logger = Logger.getLogger(LuckHandle.class);
	
	/**
	 * URL template; getStarLuck fills the <type> and <xingzuo> placeholders with replaceAll.
	 */
	private static final String STARLUCK = "http://act1.astro.women.sohu.com/yuncheng_xingzuo_new.php?type=<type>&xingzuo=<xingzuo>";
	private static final String HLLUCK = "http://act1.astro.women.sohu.com/search/huangli.php";
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own yyyyMMdd formatter, which
	 * both getHL methods share.
	 */
	private static ThreadLocal<SimpleDateFormat> formatD = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));
	
	private static final String NO_RESULT = "没有查到您要的信息,请确认参数输入是否正确";

	//各查询类型
	private static final String STAR = "star";
	private static final String BIRTH = "birth";
	private static final String LIST = "list";
	private static final String DREAM = "dream";
	private static final String HL = "hl";
	private static final String NAME = "name";
	
	/**
	 * Maps an alias to its numeric code. A Chinese name and its short letters give the same code,
	 * e.g. "by" and 白羊 both give "1".
	 */
	private static final Map<String, String> STAR_MAP = new HashMap<String, String>();
	private static final Map<String, String> ANIMAL_MAP = new HashMap<String, String>();
	private static final Map<String, String> BLOOD_MAP = new HashMap<String, String>();
	
	/**
	 * Looked up in the Spring context whenever a handler is constructed, so that context must be
	 * ready before new LuckHandle() is called.
	 */
	private TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
	private LuckName luckName = new LuckName();
	
	static {
		loadStar();
		loadAnimal();
		loadBlood();
	}
	
	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback)
			throws Exception {
		
		InstanceMessage message = null;
		// commands[0] is the command word, commands[1] selects the lookup, and later tokens are
		// its arguments; "luck star by d" gives ["luck","star","by","d"].
		String[] commands = msg.getText().split(" |,");//按空格或逗号分割
		
		if (commands.length <= 1) {
			throw new IllegalArgumentException();
		}
		
		if (commands.length > 1 && STAR.equals(commands[1])) {
			//星座查询
			message = getStarLuck(msg); 
		}else if (commands.length > 1 && BIRTH.equals(commands[1])) {
			//生日查询
			message = getBirthLuck(msg);
		}else if (LIST.equals(commands[1])) {
			//组合查询
			message = getComposeLuck(msg);
		}else if (HL.equals(commands[1])) {
			//黄历查询
			message = getHL(msg, commands);
		}else if (commands.length >= 2 && NAME.equals(commands[1])) {
			//宝宝取名
			message = getName(msg, commands);
		}else if (commands.length >= 2 && DREAM.equals(commands[1])) {
			//周公解梦
			if (commands.length == 2) {
				// With no keyword, the literal KEYWORD is sent to QRY_DREAM, so a bare "luck
				// dream" returns whatever row is stored under that key.
				message = getDream(msg, "KEYWORD");
			}else {
				message = getDream(msg, commands[2]);
			}
		}else {
			throw new IllegalArgumentException("您输入的参数不正确!");
		}
		
		callback.success(message);
	}
	
	
	/**
	 * Builds the star-forecast URL, with type defaulting to "d". "luck star jn w" gives xingzuo=2
	 * and type=w. If no sign is given, the <xingzuo> placeholder stays in the URL unchanged.
	 */
	private InstanceMessage getStarLuck(InstanceMessage msg) throws IOException {
		String type = "d";
		String luckUrl = STARLUCK;
		String[] commands = msg.getText().split(" |,");//按空格或逗号分割
		
		if (commands.length > 2) {
			// An unknown sign alias is rejected before any request is made.
			if (STAR_MAP.get(commands[2]) == null) {
				throw new IllegalArgumentException(NO_RESULT);
			}
			luckUrl = luckUrl.replaceAll("<xingzuo>", STAR_MAP.get(commands[2]));
		}
		
		if (commands.length > 3) {
			type = commands[3];
		}
		
		luckUrl = luckUrl.replaceAll("<type>", type);
		
		return getStarLuck(msg, luckUrl);
		
	}
	
	/**
	 * 根据生日获取信息
	 * @param msg
	 * @return
	 */
	private InstanceMessage getBirthLuck(InstanceMessage msg) {
		
		String month = "1";
		String day = "1";
		String type = "1";
		String[] commands = msg.getText().split(" |,");//按空格或逗号分割
		int index1 = -1; //index1 月  index2 日
		int index2 = -1;
		// Two date forms are accepted. "3月15日" gives month "3" and day "15", and the 日 suffix is
		// optional. Four digits in MMdd, such as "0315", also give "3" and "15", since one leading
		// zero is stripped from each part. Any other form keeps the January 1 defaults.
		if (commands.length > 2) {
			index1 = commands[2].indexOf("月");
			if (index1 != -1) {
				month = commands[2].substring(0,index1);
				index2 = commands[2].indexOf("日",index1+1);
				if (index2 == -1) {
					day = commands[2].substring(index1+1);
				}else {
					day = commands[2].substring(index1+1, index2);
				}
			}else if (commands[2].length() == 4){
				month = commands[2].substring(0,2);
				if (month.startsWith("0")) {
					month = month.substring(1);
				}
				day = commands[2].substring(2, 4);
				if (day.startsWith("0")) {
					day = day.substring(1);
				}
			}
		}
		
		// The type is taken only if it is a single character. A type outside 1–3 leaves the text
		// untouched, so the command text itself comes back as the reply.
		if (commands.length > 3 && commands[3].length() == 1) {
			type = commands[3];
		}
		
		List<Map> list = sqlDao.qryBySQLName("QRY_BIRTH", new Object[]{month, day});
		if (list.size() == 0) {
			throw new IllegalArgumentException(NO_RESULT);
		}
		Map map = list.get(0);
		
		if ("1".equals(type)) {
			//星座
			msg.setText((String)map.get("STAR"));
		}else if ("2".equals(type)) {
			//性格
			msg.setText((String)map.get("BIRTHCHARACTER"));
		}else if ("3".equals(type)) {
			//生日花
			msg.setText((String)map.get("BIRTHFLOWER"));
		}
		
		return msg;
	}
	
	/**
	 * 组合查询
	 * @param msg
	 * @return
	 */
	private InstanceMessage getComposeLuck(InstanceMessage msg) {
		String type = "1";
		String star = null;
		String animal = null;
		String blood = null;
		
		String[] commands = msg.getText().split(" |,");//按空格或逗号分割
		int iStar = 0;
		int iAnimal = 0;
		int iBlood = 0;
		
		if (commands.length > 2) {
			// Splits on ASCII or full-width plus. Each part fills the first empty slot it matches,
			// testing sign, then blood type, then animal. "sp+a+l" gives star 11, blood 1 and
			// animal 5. A failed lookup leaves its slot null, so a later part can still fill it.
			String[] temp = commands[2].split("\\+|＋");
			for(int i=0; i<temp.length; i++) {
				temp[i] = temp[i].trim();
				if (star == null && (star = STAR_MAP.get(temp[i])) != null) {
					continue;
				}else if (blood == null && (blood = BLOOD_MAP.get(temp[i])) != null) {
					continue;
				}else if (animal == null) {
					animal = ANIMAL_MAP.get(temp[i]);
				}
			}
		}
		
		//三者都不为空
		if (star != null && animal != null && blood != null) {
			if (commands.length > 3) {
				type = commands[3];
			}
		}
		
		// Any missing part is sent to QRY_LUCKSTAR as 0.
		if (star != null) {
			iStar = Integer.parseInt(star);
		}
		if (animal != null) {
			iAnimal = Integer.parseInt(animal);
		}
		if (blood != null){
			iBlood = Integer.parseInt(blood);
		}
		
		List<Map> list = sqlDao.qryBySQLName("QRY_LUCKSTAR", new Object[]{iStar, iAnimal, iBlood});
		if (list.size() == 0) {
			throw new IllegalArgumentException(NO_RESULT);
		}
		
		Map map = list.get(0);
		// Type "1" selects the character text, and any other value selects the love text.
		if ("1".equals(type)) {
			//性格
			msg.setText((String)map.get("CHARACTER"));
		}else {
			//爱情
			msg.setText((String)map.get("LOVE"));
		}
		
		return msg;
	}
	
	/**
	 * 获取星座运程
	 * @param msg
	 * @param httpUrl
	 * @return
	 * @throws IOException 
	 */
	private InstanceMessage getStarLuck(InstanceMessage msg, String httpUrl) throws IOException {
		
		String html = StringHtml.downloadHtml(httpUrl);
		
		return parseLuck(msg, html); 
		
	}
	
	private InstanceMessage parseLuck(InstanceMessage msg, String htmlContent){
		// Finds the marker background image, then the next <b>, then the next <td. It cuts from
		// there up to the following </table, so the answer depends on that page layout.
		int index1 = htmlContent.indexOf("background:url(images/cx_04.gif)");
		index1 = htmlContent.indexOf("<b>", index1);
		index1 = htmlContent.indexOf("<td", index1);
		
		int index2 = htmlContent.indexOf("</table",index1);
		htmlContent = htmlContent.substring(index1, index2);
		
		// Row ends and <br/> tags become CRLF line breaks. All other tags are then removed, and
		// runs of spaces collapse to one.
		htmlContent = htmlContent.replaceAll("</ *tr>", "\r\n");
		htmlContent = htmlContent.replaceAll("<br */>", "\r\n");
		htmlContent = htmlContent.replaceAll("<.*?>", "");
		htmlContent = htmlContent.replaceAll(" {2,}", " ");
		htmlContent = htmlContent.trim();
		msg.setText(htmlContent);
		msg.setSingle(true);
		return msg;
	}
	
	/**
	 * 周公解梦
	 * @param msg
	 * @param keyword
	 * @return
	 */
	private InstanceMessage getDream(InstanceMessage msg, String keyword) {
		
		List<Map<String, String>> list = sqlDao.qryBySQLName("QRY_DREAM", new Object[]{keyword});
		if (list.size() == 0) {
			throw new IllegalArgumentException("周公解梦:您查询的结果不存在,请使用luck dream查看关键字");
		}
		
		msg.setText(list.get(0).get("DREAM"));
		
		return msg;
	}
	
	/**
	 * 获取黄历信息
	 * @param msg
	 * @param commands
	 * @return
	 * @throws IOException 
	 */
	private InstanceMessage getHL(InstanceMessage msg, String[] commands) throws IOException {
		// Defaults to today's date in yyyyMMdd form.
		String currentTime = formatD.get().format(new Date());
		String arg;
		if (commands.length > 2) {
			arg = commands[2];
			
			// An argument of 4–8 characters replaces the tail of today's yyyyMMdd. "0102" keeps
			// the first four characters, the current year, and gives January 2. A 6-character
			// argument keeps only the first two digits of the year.
			if (arg.length() > 8 || arg.length() < 4) {
				throw new IllegalArgumentException("您输入的日期格式不正确");
			}
			currentTime = currentTime.substring(0, 8-arg.length()) + arg;
			
		}

		msg.setText(getHL(currentTime));
		msg.setSingle(true);
		return msg;
	}
	
	/**
	 * 获取指定日期的黄历信息
	 * @param currentTime yyyyMMdd
	 * @return
	 * @throws IOException 
	 */
	public String getHL(String currentTime) throws IOException {
		
		Calendar calendar = new GregorianCalendar();
		try {
			// If parsing fails, the exception is swallowed and the calendar keeps the current
			// date. A lenient SimpleDateFormat also rolls values such as month 13 into the next
			// year.
			calendar.setTime(formatD.get().parse(currentTime));
		}catch (Exception e) {
		}
		Map<String, String> args = new HashMap<String, String>();
		args.put("Y", String.valueOf(calendar.get(Calendar.YEAR)));
		// Calendar.MONTH counts from zero, so 1 is added for the query parameter.
		args.put("M", String.valueOf(calendar.get(Calendar.MONTH)+1));
		args.put("D", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		String html = StringHtml.downloadHtml(HLLUCK, args, "GBK");
		
		return parseHL(html);
		
	}
	
	private String parseHL(String html) {
		// Lowercasing lets "</form>" match in any case. Only the text from the first </form>
		// onward reaches parseHtmlForHl.
		html = html.toLowerCase();
		int index1 = html.indexOf("</form>");
		html = html.substring(index1);
		html = StringHtml.parseHtmlForHl(html);
		
		return html;
	}
	
	private InstanceMessage getName(InstanceMessage msg, String[] commands) throws Exception {
		// Every token after the subcommand goes to LuckName, so "luck name" alone passes an empty
		// array.
		String[] args = new String[commands.length-2];
		System.arraycopy(commands, 2, args, 0, commands.length - 2);
		msg.setText(luckName.getLuck(args));
		msg.setSingle(true);
		return msg;
	}
	
	/**
	 * Signs are coded 1–12 in zodiac order. Only 狮子 has no short letter alias.
	 */
	private static void loadStar(){
		STAR_MAP.put("白羊", "1");
		STAR_MAP.put("by", "1");
		STAR_MAP.put("金牛", "2");
		STAR_MAP.put("jn", "2");
		STAR_MAP.put("双子", "3");
		STAR_MAP.put("sz", "3");
		STAR_MAP.put("巨蟹", "4");
		STAR_MAP.put("jx", "4");
		STAR_MAP.put("狮子", "5");
		STAR_MAP.put("处女", "6");
		STAR_MAP.put("cn", "6");
		STAR_MAP.put("天秤", "7");
		STAR_MAP.put("tp", "7");
		STAR_MAP.put("天蝎", "8");
		STAR_MAP.put("tx", "8");
		STAR_MAP.put("射手", "9");
		STAR_MAP.put("ss", "9");
		STAR_MAP.put("摩羯", "10");
		STAR_MAP.put("mx", "10");
		STAR_MAP.put("水瓶", "11");
		STAR_MAP.put("sp", "11");
		STAR_MAP.put("双鱼", "12");
		STAR_MAP.put("sy", "12");
	}
	
	private static void loadAnimal(){
		ANIMAL_MAP.put("鼠", "1");
		ANIMAL_MAP.put("s", "1");
		ANIMAL_MAP.put("牛", "2");
		ANIMAL_MAP.put("n", "2");
		ANIMAL_MAP.put("虎", "3");
		ANIMAL_MAP.put("h", "3");
		ANIMAL_MAP.put("兔", "4");
		ANIMAL_MAP.put("t", "4");
		ANIMAL_MAP.put("龙", "5");
		ANIMAL_MAP.put("l", "5");
		ANIMAL_MAP.put("蛇", "6");
		ANIMAL_MAP.put("sh", "6");
		ANIMAL_MAP.put("马", "7");
		ANIMAL_MAP.put("m", "7");
		ANIMAL_MAP.put("羊", "8");
		ANIMAL_MAP.put("y", "8");
		ANIMAL_MAP.put("猴", "9");
		ANIMAL_MAP.put("ho", "9");
		ANIMAL_MAP.put("鸡", "10");
		ANIMAL_MAP.put("j", "10");
		ANIMAL_MAP.put("狗", "11");
		ANIMAL_MAP.put("g", "11");
		ANIMAL_MAP.put("猪", "12");
		ANIMAL_MAP.put("z", "12");
	}
	
	/**
	 * Aliases are lower-case only, so "A" or "AB" is not recognised in a combined query.
	 */
	private static void loadBlood(){
		BLOOD_MAP.put("a", "1");
		BLOOD_MAP.put("b", "2");
		BLOOD_MAP.put("ab", "3");
		BLOOD_MAP.put("o", "4");
	}
	

	/**
	 * Returns the shared static map itself, so any change a caller makes affects every later
	 * lookup.
	 */
	public static Map<String, String> getANIMALMAP() {
		return ANIMAL_MAP;
	}


	public static Map<String, String> getBLOODMAP() {
		return BLOOD_MAP;
	}


	public static Map<String, String> getSTARMAP() {
		return STAR_MAP;
	}

	public static void main(String[] args) throws Exception {
		// Sample run of an almanac query for January 2 of the current year.
		InstanceMessage msg = new InstanceMessage("", "", "luck hl 0102");
		LuckHandle handle = new LuckHandle();
		handle.handle(msg, null);
	}
	
}
