/*
 * Fills two luck tables by sending generated luck command texts to LuckHandleFromWeb and storing
 * each reply through TiSqlDao. downloadBirth walks every day of the current year with three
 * request types per date, and downloadStar walks combinations of star, animal and blood indexes.
 * Each request gets its own callback holding the row keys and a type that selects an insert or
 * update statement. The updates find rows by those keys, so they depend on the matching type-1
 * insert having been stored.
 */
package net.sf.meltalor.service.tool.download;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.tool.impl.process.LuckHandleFromWeb;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.message.RobotMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class LuckDownload {
	protected static Logger logger = Logger.getLogger(LuckDownload.class);
	/**
	 * Two-digit month then day: March 5 gives "0305".
	 */
	private static SimpleDateFormat format=new SimpleDateFormat("MMdd");
	private TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
	private LuckHandleFromWeb luckHandle = new LuckHandleFromWeb();
	public void downloadBirth(){
		Calendar calendar = Calendar.getInstance();
		// Starts at January 1 of the current year; the loop stops once adding a day rolls into the
		// next year, so a leap year gives 366 dates.
		calendar.set(Calendar.DAY_OF_YEAR, 1);
		int year = calendar.get(Calendar.YEAR);
		InstanceMessage message = new InstanceMessage("","","");
		String content = "";
		while(year == calendar.get(Calendar.YEAR)){
			for(int i=1; i<=3; i++){
				content = "luck birth " + format.format(calendar.getTime()) + " " + i;
				message.setText(content);
				// Calendar months start at 0, so +1 stores January as 1.
				luckHandle.handle(message, new BirthCallBack(calendar.get(Calendar.MONTH) + 1
						, calendar.get(Calendar.DATE),i));
			}
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
	}
	private class BirthCallBack implements ResponseCallback{
		private String [] sql = {
				"INSERT INTO T_LUCKBIRTH(LUCKBIRTHID,STAR,BIRTHMONTH,BIRTHDAY, BIRTHCHARACTER, BIRTHFLOWER)" +
				"VALUES(SEQ_ROBOT.NEXTVAL,?,?,?,' ',' ')",
				"UPDATE T_LUCKBIRTH SET BIRTHCHARACTER=? WHERE BIRTHMONTH=? AND BIRTHDAY=?",
				"UPDATE T_LUCKBIRTH SET BIRTHFLOWER=? WHERE BIRTHMONTH=? AND BIRTHDAY=?"
		};
		private int month,day,type;
		/**
		 * Slot 0 takes the reply text on success; slots 1 and 2 hold month and day, matching the
		 * placeholders of all three statements.
		 */
		private Object [] args = new Object[3];
		public BirthCallBack(int month,int day,int type){
			this.month = month;
			this.day = day;
			this.type = type;
			args[1] = month;
			args[2] = day;
		}
		@Override
		public void failure(Throwable throwable) {
			// 网页没有取到: 跳过
		}

		@Override
		public void parse(RobotMessage request) {
			
		}

		@Override
		public void success(List<? extends RobotMessage> messages) {
			InstanceMessage message = (InstanceMessage)messages.get(0);
			args[0] = message.getText();
			// Type 1 inserts the row with the star text, 2 sets the character, and 3 sets the
			// flower; type must be 1 to 3.
			sqlDao.updateBySQLText(sql[type-1], args);
		}

		@Override
		public void success(RobotMessage message) {
			// A null reply is dropped, just as a failure is.
			if (message != null)
				success(Arrays.asList(message));
		}
		
	}
	public void downloadStar(){
		InstanceMessage message = new InstanceMessage("","","");
		String content = "";
		// Index 0 means that part is left out; stars and animals run 1 to 12, blood 1 to 4.
		for(int  i=0; i<=12; i++){
			for(int j=0; j<=12; j++){
				for(int k=0; k<=4; k++){
					// Skips combinations with fewer than two parts, e.g. i=5, j=0, k=0; of the 845
					// index triples, 816 are sent.
					if(i == 0 && j== 0) continue;
					if(i == 0 && k== 0) continue;
					if(j == 0 && k== 0) continue;
					content = "luck ";
					if(i != 0){
						// E.g. i=3, j=0, k=2 builds "luck <star key>+<blood key>+", whose trailing
						// + is then cut.
						content += getMapKey(String.valueOf(i), "STAR") + "+";
					}
					if(j != 0){
						content += getMapKey(String.valueOf(j), "ANIMAL") + "+";
					}
					if(k != 0){
						content += getMapKey(String.valueOf(k), "BLOOD") + "+";
					}
					if(content.endsWith("+")){
						content = content.substring(0,content.length()-1);
					}
					message.setText(content);
					luckHandle.handle(message, new StarCallBack(i,j,k,1));
					// The love text is requested only when all three parts are present, by
					// appending " 2" to the same command.
					if(i != 0 && j != 0 && k != 0){
						message.setText(content + " " + 2);
						luckHandle.handle(message, new StarCallBack(i,j,k,2));
					}
					message.setText(content);
					logger.info("i=" + i + ";j=" + j + ";k=" + k);
				}
			}
		}
	}
	/**
	 * Reverse lookup that returns the key whose map value equals the index string, or null if none
	 * does; type must name one of the three maps, or map stays null and keySet fails.
	 */
	private String getMapKey(String value,String type){
		Map<String, String> map = null;
		if("STAR".equalsIgnoreCase(type)){
			map = LuckHandleFromWeb.getSTARMAP();
		}else if("ANIMAL".equalsIgnoreCase(type)){
			map = LuckHandleFromWeb.getANIMALMAP();
		}else if("BLOOD".equalsIgnoreCase(type)){
			map = LuckHandleFromWeb.getBLOODMAP();
		}
		Iterator iterator = map.keySet().iterator();
		String key;
		while(iterator.hasNext()){
			key = (String)iterator.next();
			if(map.get(key).equals(value))
				return key;
		}
		return null;
	}
	private class StarCallBack implements ResponseCallback{
		private String [] sql = {
				"INSERT INTO T_LUCKSTAR(LUCKSTARID,CHARACTER,STAR,ANIMAL,BLOOD)" +
				"VALUES(SEQ_ROBOT.NEXTVAL,?,?,?,?)",
				"UPDATE T_LUCKSTAR SET LOVE=? WHERE STAR=? AND ANIMAL=? AND BLOOD=?"
		};
		private int star,animal,blood,type;
		/**
		 * Slot 0 takes the reply text; slots 1 to 3 hold the star, animal and blood indexes for
		 * both statements' placeholders.
		 */
		private Object [] args = new Object[4];
		public StarCallBack(int star,int animal,int blood,int type){
			this.star = star;
			this.animal = animal;
			this.blood = blood;
			this.type = type;
			args[1] = star;
			args[2] = animal;
			args[3] = blood;
		}
		@Override
		public void failure(Throwable throwable) {
			// 网页没有取到: 跳过
		}

		@Override
		public void parse(RobotMessage request) {
			
		}

		@Override
		public void success(List<? extends RobotMessage> messages) {
			InstanceMessage message = (InstanceMessage)messages.get(0);
			args[0] = message.getText();
			// Type 1 inserts the row with the character text; type 2 sets LOVE on the row with the
			// same three indexes.
			sqlDao.updateBySQLText(sql[type-1], args);
		}

		@Override
		public void success(RobotMessage message) {
			if (message != null)
				success(Arrays.asList(message));
		}
		
	}
}
