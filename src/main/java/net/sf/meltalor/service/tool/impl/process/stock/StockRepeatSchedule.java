/*
 * Provides two scheduled entry points, one that sends stock notifications and one that downloads
 * all prices. Each runs only while isNeedRepeat reports the trading window, and each catches and
 * logs any Throwable so the caller never sees a failure. Both setters must be called before the
 * entry points are used.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * 定时获取股价和提示
 * 
 */
public class StockRepeatSchedule {
	
	protected static Logger logger = Logger.getLogger(StockRepeatSchedule.class);
	
	private StockPriceQuery1 priceQuery;
	
	private StockNotifyTask stockNotify;
	

	public void setPriceQuery(StockPriceQuery1 priceQuery) {
		this.priceQuery = priceQuery;
	}


	public void setStockNotify(StockNotifyTask stockNotify) {
		this.stockNotify = stockNotify;
	}

	/**
	 * 股票消息提醒定时任务
	 */
	public void stockNotify(){
		try{
			if(isNeedRepeat()){
				stockNotify.notifyTask();
			}
		}catch(Throwable t){
			logger.error(t.getMessage(), t);
		}
	}
	
	/**
	 * 定时下载股价
	 */
	public void downloadPrice(){
		try{
			if(isNeedRepeat()){
				priceQuery.qryAllPriceFromWeb();
			}
		}catch(Throwable t){
			logger.error(t.getMessage(), t);
		}
	}
	
	/**
	 * Uses the local clock on weekdays only. The window is 9:26 to 11:34 and 13:00 to 15:04, so
	 * 11:35 gives false and 15:04 gives true.
	 */
	private boolean isNeedRepeat(){
		Calendar calendar = Calendar.getInstance();
		int dayOfweek = calendar.get(Calendar.DAY_OF_WEEK);  
		if(dayOfweek == Calendar.SUNDAY || dayOfweek == Calendar.SATURDAY){
			return false;
		}
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		if((hour == 10 || hour == 13 || hour == 14) ||
				(hour == 9 && minute > 25) ||
				(hour == 11 && minute < 35) ||
				(hour == 15 && minute < 5)){
			return true;
		}
		return false;
	}
}
