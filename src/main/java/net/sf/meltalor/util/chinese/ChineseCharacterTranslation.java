/*
 * Builds two character maps between traditional and simplified forms from a classpath resource
 * when the class loads, then converts strings one character at a time by lookup. Fan2Jian and
 * Jian2Fan copy the input and let translate rewrite the copy in place. The output therefore always
 * has the input's length, and unmapped characters pass through unchanged.
 */
package net.sf.meltalor.util.chinese;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * 繁体和简体字相互转化的类
 */
public class ChineseCharacterTranslation {
	
	public static String FAN2JIAN="fan2Jian";
	
	public static String JIAN2FAN="jian2Fan";
	
	public static HashMap<Character, Character> fan2Jian = new HashMap<Character, Character>();

	public static HashMap<Character, Character> jian2Fan= new HashMap<Character, Character>();
	
	static{
		// Runs once at class load, and the maps are filled only if "gb_big5.txt" is on the class
		// path.
		loadChineseCharacter("gb_big5.txt");
	}
	
	/**
	 * @param fileName
	 *            繁体字与简体字对照文件
	 */
	public static void loadChineseCharacter(String fileName) {
		StringBuffer jian = new StringBuffer();
		StringBuffer fan = new StringBuffer();
		
		InputStream inputStream=null;
		try {
			inputStream=ChineseCharacterTranslation.class.getClassLoader().getResourceAsStream(fileName);
			InputStreamReader is = new InputStreamReader(inputStream, "UTF-8");
			BufferedReader bufferReader = new BufferedReader(is);
			int lineCount=1;
			int i=0;
			int size=0;
			Character fanChar=null;
			Character jianChar=null;
			String line=null;
			while ((line = bufferReader.readLine()) != null) {
				line=line.trim();
				// The file is read in groups of three lines: traditional characters, then the
				// simplified characters in the same positions, then a line that is ignored. The
				// first character of the file is dropped.
				if (lineCount % 3 == 1) {
					fan.delete(0, fan.length());
					fan.append(line);
					if(lineCount==1){
						fan.deleteCharAt(0);
					}
				}
				else if (lineCount % 3 == 2) {
					jian.delete(0, jian.length());					
					jian.append(line);		
					
					// Unequal lengths throw here; the catch below prints the trace and loading
					// stops, keeping the pairs read so far. Any other failure, such as a missing
					// resource, ends the same way.
					if (fan.length() != jian.length()) {						
						throw new Exception("简体字与繁体字对照文件在第" + lineCount + "不正确 ");
					}
					
					size = fan.length();
					for (i = 0; i < size; i++) {
						fanChar = fan.charAt(i);
						jianChar = jian.charAt(i);
						
						fan2Jian.put(fanChar, jianChar);

						// If a character appears in more than one pair, the later pair wins in
						// each map.
						jian2Fan.put(jianChar, fanChar);
					}
				}
				lineCount++;
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				inputStream.close();
			}catch(Exception ex){				
			}
		}
	}
	
	public static String Fan2Jian(String s){
		StringBuffer ret = new StringBuffer(s);
		translate(ret,FAN2JIAN);
		return ret.toString();
	}
	
	public static String Jian2Fan(String s){
		StringBuffer ret = new StringBuffer(s);
		translate(ret,JIAN2FAN);
		return ret.toString();
	}
	
	/**
	 * 转变或回滚繁简体
	 * @param from
	 * @param type 转变或回滚
	 */
	private static void translate(StringBuffer from,String type) {
		int i = from.length();
		
		char come;
		// Any type other than FAN2JIAN selects the simplified-to-traditional map.
		if(type.equals(FAN2JIAN)){
			
			for (int k = 0; k < i; k++) {
				come = from.charAt(k);
				if (fan2Jian.containsKey(come)) {
					from.setCharAt(k,fan2Jian.get(come));
				}
			}
		}
		else{
			for (int k = 0; k < i; k++) {
				come = from.charAt(k);
				if (jian2Fan.containsKey(come)) {
					from.setCharAt(k,jian2Fan.get(come));
				}
			}
		}
	}
	
	public static void main(String[] args){
		System.out.println(Fan2Jian("我爱中国邊個"));
	}
}
