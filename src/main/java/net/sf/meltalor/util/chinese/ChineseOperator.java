/*
 * Holds one operator of a command template: its name, the text gathered so far and the nesting
 * depth of its parentheses, which ChineseCommand checks to tell when the operator is complete.
 */
package net.sf.meltalor.util.chinese;

/**
 * 中文命令中的操作符
 *
 */
public class ChineseOperator {
	private String name;
	
	private StringBuffer content=new StringBuffer();
	
	private int braceCount=0;
	
	public ChineseOperator(String name){
		this.name=name;
	}
	
	public String getName(){
		return name;
	}
	
	public StringBuffer getContent(){
		return content;
	}

	public int getBraceCount(){
		return braceCount;
	}
	
	/**
	 * Only words exactly equal to "(" or ")" change the count; null or empty words are ignored
	 * entirely.
	 */
	public void addWord(String word){
		if((word==null)||(word.length()==0)){
			return;
		}
		if("(".equals(word)){
			braceCount++;
		}
		else if(")".equals(word)){
			braceCount--;
		}
		content.append(word);
	}
	
	public void setBraceCount(int braceCount){
		this.braceCount=braceCount;
	}

}
