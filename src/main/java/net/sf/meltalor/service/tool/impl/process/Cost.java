package net.sf.meltalor.service.tool.impl.process;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Cost {
	private Date createDate;
	private double cost;
	private String desp;
	private static String SPACE="                               ";
	/**
	 * @return the createDate
	 */
	public Date getCreateDate() {
		return createDate;
	}
	/**
	 * @param createDate the createDate to set
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	/**
	 * @return the cost
	 */
	public double getCost() {
		return cost;
	}
	/**
	 * @param cost the cost to set
	 */
	public void setCost(double cost) {
		this.cost = cost;
	}
	/**
	 * @return the desp
	 */
	public String getDesp() {
		return desp;
	}
	/**
	 * @param desp the desp to set
	 */
	public void setDesp(String desp) {
		this.desp = desp;
	}
	public String toString(){
		String ret="";
		SimpleDateFormat   simpleDateFormat   =   new   SimpleDateFormat( "yy年MM月dd日"); 
		String dateStr=simpleDateFormat.format(createDate);
		// This sets the field itself, so getDesp returns the default after the first toString.
		if(desp==null){
			desp="存入/取消消费";
		}
		// "yy年MM月dd日" always gives nine characters, so both gaps are SPACE shortened by 18.
		ret+=dateStr+SPACE.substring(0,SPACE.length()-2*dateStr.length())
		+cost+SPACE.substring(0,SPACE.length()-2*dateStr.length())
		+desp;
		return ret;
	}
}
