/*
 * Holds one stock's quote fields together with the holder's buy amount and price, and formats them
 * as chat text. toString gives a one-line summary, switching layout on state and adding a profit
 * figure when buy data is present. toDetailString adds the five-level quote text and a chart image
 * link built from the code and its exchange prefix. Equality and hashing use only stockCode.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.text.DecimalFormat;

public class Stock {

    /**
     * Always shows two decimals but no forced integer digit, so 0.5 formats as ".50".
     */
    private static final DecimalFormat DECIMAL_FORMAT1 = new DecimalFormat("#.00");
    /**
     * Multiplies by 100 before formatting, so 0.0123 formats as "1.23%".
     */
    private static final DecimalFormat DECIMAL_FORMAT2 = new DecimalFormat("#.00%");

    /**
     * Chart image address template. getGraphLink replaces its STOCK placeholder with the prefixed
     * code.
     */
    private static final String GRAPHIC_PATH = "http://image2.sinajs.cn/newchart/min/n/STOCK.gif";
    
    public Stock() {
    }

    public Stock(String stockCode) {
        this.stockCode = stockCode;
    }

    private String stockCode;
    private String stockName;
    private String stockPy;
    /**
     * Defaults to the value toString treats as trading, so the full-quote layout is used unless
     * another state is set.
     */
    private String state = "开盘";

    private double currentPrice;
    private String currentTime;
    private double openPrice;
    private double prevClosePrice;

    private double highest;
    private double lowest;
    private double highStop;
    private double lowStop;
    private long volume;
    private String fivePrice;

    /**
     * A value of 0 in either buy field means no buy data, and getObtain then returns an empty
     * string.
     */
    private double buyPrice;
    private int buyAmount;

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String code) {
        this.stockCode = code;
    }

    public String getFivePrice() {
        return fivePrice;
    }

    public void setFivePrice(String fivePrice) {
        this.fivePrice = fivePrice;
    }

    public double getHighest() {
        return highest;
    }

    public void setHighest(double highest) {
        this.highest = highest;
    }

    public double getHighStop() {
        return highStop;
    }

    public void setHighStop(double highStop) {
        this.highStop = highStop;
    }

    public double getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(double currentPrice) {
        this.currentPrice = currentPrice;
    }

    public double getLowest() {
        return lowest;
    }

    public void setLowest(double lowest) {
        this.lowest = lowest;
    }

    public double getLowStop() {
        return lowStop;
    }

    public void setLowStop(double lowStop) {
        this.lowStop = lowStop;
    }

    public String getStockName() {
        return stockName;
    }

    public void setStockName(String name) {
        this.stockName = name;
    }

    public double getOpenPrice() {
        return openPrice;
    }

    public void setOpenPrice(double openPrice) {
        this.openPrice = openPrice;
    }

    public double getPrevClosePrice() {
        return prevClosePrice;
    }

    public void setPrevClosePrice(double prevClosePrice) {
        this.prevClosePrice = prevClosePrice;
    }

    public String getStockPy() {
        return stockPy;
    }

    public void setStockPy(String py) {
        this.stockPy = py;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String time) {
        this.currentTime = time;
    }

    public long getVolume() {
        return volume;
    }

    public void setVolume(long volume) {
        this.volume = volume;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getBuyAmount() {
        return buyAmount;
    }

    public void setBuyAmount(int buyAmount) {
        this.buyAmount = buyAmount;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public void setBuyPrice(double buyPrice) {
        this.buyPrice = buyPrice;
    }

    /**
     * stockCode must be set before hashing, or this throws a NullPointerException.
     */
    public int hashCode() {
        return stockCode.hashCode();
    }

    /**
     * Compares codes only, so two quotes for the same code are equal even when their prices
     * differ.
     */
    public boolean equals(Object obj) {
        if (stockCode == null) {
            return false;
        }
        if (!(obj instanceof Stock)) {
            return false;
        }
        if (stockCode.equals(((Stock) obj).getStockCode())) {
            return true;
        }
        return false;
    }

    public String toString() {
    	
        // A price of 0 or less gives no change, instead of minus the previous close. A price of
        // 10.5 against a previous close of 10 gives 0.5, shown as ".50" and "5.00%".
        double changeAmt = 0;
        if(currentPrice > 0){
            changeAmt = currentPrice - prevClosePrice;
        }

        // With a previous close of 0 the double division yields NaN or Infinity rather than
        // throwing.
        double changePercentage = changeAmt / prevClosePrice;

        String icon = "(0)";
        if (changeAmt > 0) {
            icon = "(Y)";
        } else if (changeAmt < 0) {
            icon = "(N)";
        }
        String time = "";
        if(currentTime != null){
            // currentTime must contain a space. Only the part after the first space is shown, and
            // text without a space throws here.
            time = currentTime.split(" ")[1];
        }

        String stockName = this.stockName;
        // stockName must be non-null. Names of three characters or fewer get a full-width space to
        // line up columns.
        if (stockName.length() <= 3) {
            stockName = stockName+ "　";
        }
        String ret;
        if (state.equals("开盘")) {
            ret = icon + stockName + "[" + stockCode + "][" + time + "] 成交价: " + DECIMAL_FORMAT1.format(currentPrice) + " 涨幅: [" + DECIMAL_FORMAT1.format(changeAmt) + "/" + DECIMAL_FORMAT2.format(changePercentage)
                    + "] 成交量: " + volume + " 开盘: " + DECIMAL_FORMAT1.format(openPrice) + " 最高/最低: [" + DECIMAL_FORMAT1.format(highest) + "-" + DECIMAL_FORMAT1.format(lowest) + "]";
        } else {
            // In any other state the state text replaces the price, followed by the previous
            // close.
            ret = icon + stockName + "[" + stockCode + "][" + time + "] 成交价: " + state + " 昨收盘: " + DECIMAL_FORMAT1.format(prevClosePrice);
        }
        // The profit suffix is added in both layouts.
        ret = ret + getObtain();

        return ret;
    }

    /**
     * Returns an empty string when the current price, amount or buy price is 0. Otherwise it shows
     * amount × (current − buy), truncated toward zero: 100 × (12.5 − 10.25) gives 225, and 3 × (10
     * − 10.5) gives -1.
     */
    public String getObtain() {
        if (currentPrice == 0 || buyAmount == 0 || buyPrice == 0) {
            return "";
        }
        return " 收益: [" + (int)(buyAmount * (currentPrice - buyPrice)) + "]";
    }

    public String getGraphLink(){
    	
    	String link = GRAPHIC_PATH;
        // Codes starting with 0 or 3 get an "sz" prefix and all others get "sh", so 000001 becomes
        // sz000001 and 600000 becomes sh600000.
        if(stockCode.startsWith("0") || stockCode.startsWith("3")){
        	link = link.replace("STOCK", "sz" + stockCode);
        } else {
        	link = link.replace("STOCK", "sh" + stockCode);
        }
        
        return link;
    	
    }
    
    public String getGraph(){
    	
        StringBuffer sb = new StringBuffer();
        sb.append("\r\n走势图:\r\n");
        sb.append(getGraphLink());
        return sb.toString();
    	
    }
    
    /**
     * Adds the five-level quote text and then the chart link after the summary. A null fivePrice
     * is appended as "null".
     */
    public String toDetailString() {

        StringBuffer sb = new StringBuffer(toString());

        sb.append("\r\n\r\n五档报价:\r\n");
        sb.append(fivePrice);
        sb.append(getGraph());
        
        return sb.toString();
    }

}
