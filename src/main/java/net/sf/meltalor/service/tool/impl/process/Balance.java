/*
 * Holds income, spending and balance totals as plain values. Nothing here computes balance from
 * the other two, and toString renders them as three labelled lines separated by CRLF.
 */
package net.sf.meltalor.service.tool.impl.process;

public class Balance {
	
	private double save;
	private double spend;
	private double balance;
	
	public double getSave() {
		return save;
	}
	public void setSave(double save) {
		this.save = save;
	}
	public double getSpend() {
		return spend;
	}
	public void setSpend(double spend) {
		this.spend = spend;
	}
	public double getBalance() {
		return balance;
	}
	public void setBalance(double balance) {
		this.balance = balance;
	}
	
	@Override
	public String toString(){
		return "收入: " + save +"\r\n支出: "+ spend + "\r\n收支余额: " + balance;
	}
}
