/*
 * Answers horoscope-style queries by reading the words of an incoming message, filling one of six
 * URL templates, fetching that page over HTTP and cutting readable text out of its HTML. handle
 * splits the text on single spaces or commas and picks a builder by the second word: star, birth,
 * or anything else for a combination of sign, zodiac animal and blood type. Each builder fills the
 * template placeholders from the three static lookup maps, which are loaded once in the static
 * block. It then calls the shared fetch-and-parse method, and that result goes back through the
 * callback.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class LuckHandleFromWeb implements RequestHandle{
	
	protected static Logger logger = Logger.getLogger(LuckHandleFromWeb.class);
	//星座的运势
	private static final String STARLUCK="http://act1.astro.women.sohu.com/yuncheng_xingzuo_new.php?type=<type>&xingzuo=<xingzuo>";
	private static final String BIRTHLUCK="http://act1.astro.women.sohu.com/birth_ff_new.php?type=<type>&month=<month>&day=<day>";
	private static final String STARBLOODLUCK="http://act1.astro.women.sohu.com/xingzuo_xuexing_new.php?xingzuo=<xingzuo>&xuexing=<xuexing>";
	private static final String ANIMALBLOODLUCK="http://act1.astro.women.sohu.com/shengxiao_xuexing_new.php?shengxiao=<shengxiao>&xuexing=<xuexing>";
	private static final String STARANIMALLUCK="http://act1.astro.women.sohu.com/xingzuo_shengxiao_new.php?xingzuo=<xingzuo>&shengxiao=<shengxiao>";
	/**
	 * Placeholders in angle brackets are filled with String.replaceAll; only this template and the
	 * star and birth ones carry a type placeholder.
	 */
	private static final String ALLLUCK="http://act1.astro.women.sohu.com/xingzuo_shengxiao_xuexing_new.php?xingzuo=<xingzuo>&shengxiao=<shengxiao>&xuexing=<xuexing>&type=<type>";
	
	private static final String STAR="star";
	private static final String BIRTH="birth";
	
	//星座的map
	private static final Map<String,String> STARMAP=new HashMap<String,String>();
	//生肖的map
	private static final Map<String,String> ANIMALMAP=new HashMap<String,String>();
	//血型的map
	private static final Map<String,String> BLOODMAP=new HashMap<String,String>();
	
	static{
		// Fills the lookup maps once at class load, before any instance can read them.
		loadStar();
		loadAnimal();
		loadBlood();
	}
	
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		InstanceMessage message=null;
		// A single space or comma separates words, so "luck star by d" gives luck, star, by, d,
		// and two spaces in a row yield an empty word.
		String[] commands=msg.getText().split(" |,");
		if(commands.length>1&&STAR.equalsIgnoreCase(commands[1])){
			message=getStarLuck(msg);
		}else if(commands.length>1&&BIRTH.equalsIgnoreCase(commands[1])){
			message=getBirthLuck(msg);
		}
		else{
			// Any other second word, or none at all, is read as a plus-joined combination such as
			// by+a+s.
			message=this.getComposeLuck(msg);
		}
		// null means the fetch or parse failed; an IllegalArgumentException from the star builder
		// is not caught here and reaches handle's caller instead.
		if(message==null){
			callback.failure(new IOException("没有取到星运信息:"+msg.getText()));
			return;
		}
		callback.success(message);
	}
	
	//获取星座的运势信息
	private InstanceMessage getStarLuck(InstanceMessage msg){
		String type="d";
		String luckUrl=this.STARLUCK;
		String[] commands=msg.getText().split(" |,");
		if(commands.length>2){
			// An unknown sign, including an uppercase BY, ends the call with an exception rather
			// than a null result.
			if(STARMAP.get(commands[2])==null){
				throw new IllegalArgumentException("没有查到您要的信息,请确认参数输入是否正确");
			}
			luckUrl=luckUrl.replaceAll("<xingzuo>", STARMAP.get(commands[2]));
		}
		if(commands.length>3){
			type=commands[3];
		}
		luckUrl=luckUrl.replaceAll("<type>", type);
		return this.getStarLuck(msg, luckUrl);
	}
	
	private InstanceMessage getBirthLuck(InstanceMessage msg){
		String month="1";
		String day="1";
		String type="1";
		String luckUrl=this.BIRTHLUCK;
		String[] commands=msg.getText().split(" |,");
		if(commands.length>2){
			// Accepts 3月15日 (month before 月, day up to an optional 日) or four digits such as 0315,
			// which becomes month 3 and day 15 once leading zeros drop; any other form keeps 1 and
			// 1.
			int index1=commands[2].indexOf("月");
			if(index1!=-1){
				month=commands[2].substring(0, index1);
				int index2=commands[2].indexOf("日",index1+1);
				if(index2==-1){
					day=commands[2].substring(index1+1);
				}else{
					day=commands[2].substring(index1+1, index2);
				}
			}else if(commands[2].length()==4){
				
				month=commands[2].substring(0, 2);
				if(month.startsWith("0")){
					month=month.substring(1);
				}
				day=commands[2].substring(2, 4);
				if(day.startsWith("0")){
					day=day.substring(1);
				}
			}
		}
		// Only a one-character fourth word becomes the type; type 1 is passed on as isStar, so
		// parseLuck starts at the bold tag without seeking a table cell.
		if(commands.length>3&&commands[3].length()==1){
			type=commands[3];
		}
		luckUrl=luckUrl.replaceAll("<month>", month);
		luckUrl=luckUrl.replaceAll("<day>", day);
		luckUrl=luckUrl.replaceAll("<type>", type);
		return this.getStarLuck(msg, luckUrl,"1".equals(type));
	}
	
	private InstanceMessage getComposeLuck(InstanceMessage msg){
		String type="character";
		String star=null;
		String animal=null;
		String blood=null;
		String luckUrl=this.STARBLOODLUCK;
		String[] commands=msg.getText().split(" |,");
		if(commands.length>1){
			// Each token is tried as a sign, then a blood type, then an animal, and a kind already
			// found is not looked up again: for by+tx+a, by sets the sign to 1, tx matches
			// nothing, and a sets blood to 1.
			String[] temp=commands[1].split("\\+");
			for(int i=0;i<temp.length;i++){
				temp[i]=temp[i].trim();
				if((star==null)&&(star=this.STARMAP.get(temp[i]))!=null){
					continue;
				}
				if((blood==null)&&(blood=this.BLOODMAP.get(temp[i]))!=null){
					continue;
				}
				if((animal==null)){
					animal=this.ANIMALMAP.get(temp[i]);
				}
			}
			// All three parts choose the combined template; otherwise the first pair found in the
			// order sign+blood, sign+animal, animal+blood wins, and with fewer than two parts the
			// sign+blood default stays.
			if(star!=null&&blood!=null&&animal!=null){
				luckUrl=ALLLUCK;
			}
			else if(star!=null&&blood!=null){
				luckUrl=STARBLOODLUCK;
			}else if(star!=null&&animal!=null){
				luckUrl=STARANIMALLUCK;
			}else if(animal!=null&&blood!=null){
				luckUrl=ANIMALBLOODLUCK;
			}
		}
		// A third word of 2 switches the type to love; templates without a type placeholder are
		// unchanged by it.
		if(commands.length>2&&"2".equals(commands[2])){
			type="love";
		}
		if(star!=null){
			luckUrl=luckUrl.replaceAll("<xingzuo>", star);
		}
		if(animal!=null){
			luckUrl=luckUrl.replaceAll("<shengxiao>", animal);
		}
		if(blood!=null){
			luckUrl=luckUrl.replaceAll("<xuexing>", blood);
		}
		if(type!=null){
			luckUrl=luckUrl.replaceAll("<type>", type);
		}
		return this.getStarLuck(msg, luckUrl);
	}
	
	private InstanceMessage getStarLuck(InstanceMessage msg,String httpUrl){
		return getStarLuck(msg, httpUrl, false);
	}
	
	private InstanceMessage getStarLuck(InstanceMessage msg,String httpUrl,boolean isStar){
		try{
			URL url=new URL(httpUrl);
			URLConnection connection=url.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			// Lines are joined without separators, and the reader decodes with the platform
			// default charset.
			StringBuffer html=new StringBuffer("");
			try{
				while ((line = in.readLine()) != null) {
					html.append(line);
				}
			}catch(Exception ex) {
				logger.error(ex.getMessage(),ex);
			}
			in.close();
			return parseLuck(msg, html.toString(),isStar);
		}catch(Exception ex){
			logger.error(ex.getMessage(),ex);
		}
		return null;
	}
	
	private InstanceMessage parseLuck(InstanceMessage msg,String htmlContent,boolean isStar){
		// The excerpt starts at the first <b> after the background-image marker when there is one,
		// for non-star pages moves on to the next table cell, and ends at the following table
		// close.
		int index1=htmlContent.indexOf("background:url(images/cx_04.gif)");
		int index2=htmlContent.indexOf("<b>",index1);
		if(index2!=-1){
			index1=index2;
		}
		if(!isStar){
			index1=htmlContent.indexOf("<td", index1);
		}
		index2=htmlContent.indexOf("</table", index1);
		htmlContent=htmlContent.substring(index1,index2);
		// Row ends and br tags turn into CRLF before the remaining tags are stripped, or the line
		// structure would vanish with them.
		htmlContent=htmlContent.replaceAll("</ *tr>", "\r\n");
		htmlContent=htmlContent.replaceAll("<br */>", "\r\n");
		htmlContent=htmlContent.replaceAll("<.*?>","");
		htmlContent=htmlContent.replaceAll(" {2,}"," ");
		htmlContent=htmlContent.trim();
		logger.info(htmlContent);
		// The incoming message itself is overwritten, marked single and returned.
		msg.setText(htmlContent);
		msg.setSingle(true);
		return msg;
	}
	
	/**
	 * Chinese sign names and lowercase two-letter abbreviations map to 1 to 12; 狮子 has only its
	 * full-name key, and lookups are case-sensitive.
	 */
	private static void loadStar(){
		STARMAP.put("白羊","1");
		STARMAP.put("by", "1");
		STARMAP.put("金牛", "2");
		STARMAP.put("jn", "2");
		STARMAP.put("双子", "3");
		STARMAP.put("sz", "3");
		STARMAP.put("巨蟹", "4");
		STARMAP.put("jx", "4");
		STARMAP.put("狮子", "5");
		STARMAP.put("处女", "6");
		STARMAP.put("cn","6");
		STARMAP.put("天秤", "7");
		STARMAP.put("tp", "7");
		STARMAP.put("天蝎", "8");
		STARMAP.put("tx", "8");
		STARMAP.put("射手", "9");
		STARMAP.put("ss", "9");
		STARMAP.put("摩羯", "10");
		STARMAP.put("mx", "10");
		STARMAP.put("水瓶", "11");
		STARMAP.put("sp", "11");
		STARMAP.put("双鱼", "12");
		STARMAP.put("sy", "12");
	}
	
	/**
	 * One-character names and lowercase initials map to 1 to 12, with sh and ho keeping 蛇 and 猴
	 * apart from s and h.
	 */
	private static void loadAnimal(){
		ANIMALMAP.put("鼠","1");
		ANIMALMAP.put("s","1");
		ANIMALMAP.put("牛", "2");
		ANIMALMAP.put("n","2");
		ANIMALMAP.put("虎", "3");
		ANIMALMAP.put("h", "3");
		ANIMALMAP.put("兔", "4");
		ANIMALMAP.put("t", "4");
		ANIMALMAP.put("龙", "5");
		ANIMALMAP.put("l", "5");
		ANIMALMAP.put("蛇", "6");
		ANIMALMAP.put("sh", "6");
		ANIMALMAP.put("马", "7");
		ANIMALMAP.put("m", "7");
		ANIMALMAP.put("羊", "8");
		ANIMALMAP.put("y","8");
		ANIMALMAP.put("猴", "9");
		ANIMALMAP.put("ho", "9");
		ANIMALMAP.put("鸡", "10");
		ANIMALMAP.put("j", "10");
		ANIMALMAP.put("狗", "11");
		ANIMALMAP.put("g", "11");
		ANIMALMAP.put("猪", "12");
		ANIMALMAP.put("z", "12");
	}
	
	/**
	 * Only lowercase keys, so A or AB find nothing.
	 */
	private static void loadBlood(){
		BLOODMAP.put("a","1");
		BLOODMAP.put("b", "2");
		BLOODMAP.put("ab", "3");
		BLOODMAP.put("o", "4");
	}

	/**
	 * Returns the live map, not a copy, so changes made by a caller affect every later lookup.
	 */
	public static Map<String, String> getANIMALMAP() {
		return ANIMALMAP;
	}

	public static Map<String, String> getBLOODMAP() {
		return BLOODMAP;
	}

	public static Map<String, String> getSTARMAP() {
		return STARMAP;
	}
	
	/**
	 * Runs the star builder once on a fixed command text and discards the result.
	 */
	public static void main(String[] args){
		InstanceMessage msg=new InstanceMessage("","","star luck m 3");
		new LuckHandleFromWeb().getStarLuck(msg);
	}
}
