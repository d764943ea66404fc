/*
 * Picks the request handler for an incoming message, first by its biz code and then by prefixes of
 * the text. getRequestHandle rewrites the message text to the biz code, a space and the old text,
 * so every handler receives input whose first token is its command word. The prefix checks also
 * run on that joined string. The factory builds its handlers once and returns the same instances
 * for every message, except the map handler, which is created lazily from the inherited
 * properties. Anything that matches nothing goes to the inherited unknown-request handler.
 */
package net.sf.meltalor.service.tool.impl;

import net.sf.meltalor.service.tool.api.StockQuery;
import net.sf.meltalor.service.tool.impl.process.AddressBookHandle;
import net.sf.meltalor.service.tool.impl.process.BizHandle;
import net.sf.meltalor.service.tool.impl.process.BusHandle;
import net.sf.meltalor.service.tool.impl.process.CostHandle;
import net.sf.meltalor.service.tool.impl.process.FaqHandle;
import net.sf.meltalor.service.tool.impl.process.FindHandle;
import net.sf.meltalor.service.tool.impl.process.FyHandle;
import net.sf.meltalor.service.tool.impl.process.LuckHandle;
import net.sf.meltalor.service.tool.impl.process.MapHandle;
import net.sf.meltalor.service.tool.impl.process.RoomHandle;
import net.sf.meltalor.service.tool.impl.process.SafeHandle;
import net.sf.meltalor.service.tool.impl.process.SmsHandle;
import net.sf.meltalor.service.tool.impl.process.TimerHandle;
import net.sf.meltalor.service.tool.impl.process.TrainHandle1;
import net.sf.meltalor.service.tool.impl.process.UnicomHandle;
import net.sf.meltalor.service.tool.impl.process.WeatherHandle;
import net.sf.meltalor.service.tool.impl.process.chat.ChatInChinese;
import net.sf.meltalor.service.tool.impl.process.chat.ChatInEnglish;
import net.sf.meltalor.service.tool.impl.process.flight.FlightHandle;
import net.sf.meltalor.service.tool.impl.process.stock.StockFavorite;
import net.sf.meltalor.service.tool.impl.process.stock.StockNotify;
import net.sf.meltalor.service.tool.impl.process.stock.StockQueryCache;
import net.sf.meltalor.service.tool.impl.process.stock.StockQuerySina;
import net.sf.meltalor.service.tool.impl.process.stock.StockQueryYahooCn;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.impl.AbstractReqHandleFactory;

public class ToolReqHandleFactory extends AbstractReqHandleFactory {

    /**
     * Biz codes, compared case-insensitively against the message's biz code.
     */
    private static final String TRAIN = "train";
    private static final String WEATHER = "weather";
    private static final String SAFE = "safe";
    private static final String LUCK = "luck";
    private static final String TIMER = "timer";
    private static final String FIND = "find";
    private static final String FY = "fy";
    private static final String BUS = "bus";
    private static final String FAQ = "faq";
    private static final String BIZ = "biz";
    private static final String UNICOM = "unicom";
    private static final String SMS = "sms";
    private static final String CHAT_ENGLISH = "chat_english";
    private static final String CHAT_CHINESE = "chat_chinese";
    private static final String CHAT_UNICOM = "chat_unicom";
    private static final String ROOM = "room";
    private static final String FLIGHT = "flight";
    private static final String MAP = "map";
    private static final String ADDRESSBOOK = "address";
    /**
     * Prefixes compared case-sensitively against the joined text, so the biz code part must be
     * lowercase; for example, code "stock" with text "list 600000" gives "stock list 600000".
     */
    private static final String STOCK_QUERY = "stock list";
    private static final String STOCK_QUERY_REAL = "stock list1";
    private static final String STOCK_DETAIL = "stock detail";
    private static final String STOCK_NOTIFY = "stock notify";
    private static final String STOCK_ADD_FAVORITE = "stock add";
    private static final String STOCK_DEL_FAVORITE = "stock del";

    /**
     * Cost subcommands, matched the same way on the joined text and all sent to the single cost
     * handler.
     */
    private static final String COST_LIST = "cost list";
    private static final String COST_SAVE = "cost save";
    private static final String COST_SPEND = "cost spend";
    private static final String COST_BAL = "cost balance";
    private static final String COST_RESET = "cost reset";
    
    /**
     * Handler instances shared by every message this factory dispatches.
     */
    private TrainHandle1 trainHandle = new TrainHandle1();
    private WeatherHandle weatherHandle = new WeatherHandle();
    private SafeHandle safeHandle = new SafeHandle();
    private LuckHandle luckHandle = new LuckHandle();
    private TimerHandle timerHandle = new TimerHandle();
    private FindHandle findHandle = new FindHandle();
    private FyHandle fyHandle = new FyHandle();
    private CostHandle costHandle = new CostHandle();
    private RoomHandle roomHandle = new RoomHandle();
    private BizHandle bizHandle = new BizHandle();
    private FaqHandle faqHandle = new FaqHandle();
    private UnicomHandle unicomHandle = new UnicomHandle();
    private FlightHandle flightHandle = new FlightHandle();
    private StockQuery stockQuery = new StockQueryYahooCn();
    private StockNotify stockNotify = new StockNotify();
    private StockFavorite stockFavorite = new StockFavorite();
    private StockQueryCache stockQueryCache = new StockQueryCache();
    private StockQuerySina stockSina = new StockQuerySina();
    private ChatInEnglish englishHandle = new ChatInEnglish();
    private ChatInChinese chineseHandle = new ChatInChinese();
    private BusHandle busHandle = new BusHandle();
    /**
     * Left null until a map request arrives; see getMapHandle.
     */
    private MapHandle mapHandle;
    private SmsHandle smsHandle = new SmsHandle();
    private AddressBookHandle addressHandle = new AddressBookHandle();

    /**
     * Returns the handler for msg and, as a side effect, overwrites msg's text with the
     * biz-code-prefixed form, which is what handlers then parse. A null biz code fails with
     * NullPointerException at the first comparison.
     */
    @Override
    public RequestHandle getRequestHandle(InstanceMessage msg) {
        RequestHandle handle = null;
        String bizCode = msg.getBizCode();
        
        // The joined text is both what the prefix checks below test and what every handler later
        // splits, with the biz code as token 0.
        String text = bizCode + " " + msg.getText();
        msg.setText(text);
        // Biz code checks come first and are case-insensitive, and the first match wins.
        if(bizCode.equalsIgnoreCase(TRAIN)){
            handle = trainHandle;
        }else if(bizCode.equalsIgnoreCase(WEATHER)){
            handle = weatherHandle;
        }else if(bizCode.equalsIgnoreCase(SAFE)){
            handle = safeHandle;
        }else if(bizCode.equalsIgnoreCase(LUCK)){
            handle = luckHandle;
        }else if(bizCode.equalsIgnoreCase(TIMER)){
            handle = timerHandle;
        }else if(bizCode.equalsIgnoreCase(FIND)){
            handle = findHandle;
        }else if(bizCode.equalsIgnoreCase(FY)){
            handle = fyHandle;
        }else if(bizCode.equalsIgnoreCase(BUS)){
            handle = busHandle;
        }else if(bizCode.equalsIgnoreCase(FLIGHT)){
            handle = flightHandle;
        }else if(bizCode.equalsIgnoreCase(CHAT_ENGLISH)){
            handle = englishHandle;
        }else if(bizCode.equalsIgnoreCase(CHAT_CHINESE) 
                || bizCode.equalsIgnoreCase(CHAT_UNICOM)){
            handle = chineseHandle;
        }else if(bizCode.equalsIgnoreCase(ROOM)) {
            handle = roomHandle;
        }else if(bizCode.equalsIgnoreCase(FAQ)) {
            handle = faqHandle;
        }else if(bizCode.equalsIgnoreCase(BIZ)){
            handle = bizHandle;
        }else if(bizCode.equalsIgnoreCase(UNICOM)){
            handle = unicomHandle;
        }else if(bizCode.equalsIgnoreCase(SMS)){
            handle = smsHandle;
        }else if (bizCode.equalsIgnoreCase(MAP)) {
            handle = getMapHandle();
        }else if(bizCode.equalsIgnoreCase(ADDRESSBOOK)) {
            handle = addressHandle;
        }
        else if(text.startsWith(STOCK_QUERY)){
            handle = stockSina;
        }else if(text.startsWith(STOCK_QUERY_REAL)
                || text.startsWith(STOCK_DETAIL)){
            handle = stockSina;
        }else if(text.startsWith(STOCK_ADD_FAVORITE) || text.startsWith(STOCK_DEL_FAVORITE)){
            handle = stockFavorite;
        }else if (text.startsWith(STOCK_NOTIFY)) {
            handle = stockNotify;
        }else if (text.startsWith(COST_LIST)
        		|| text.startsWith(COST_SAVE)
        		|| text.startsWith(COST_SPEND)
        		|| text.startsWith(COST_BAL)
        		|| text.startsWith(COST_RESET) ) {
        	handle = costHandle;
        }
        else {
            handle = unknownRequestHandle;
        }
        return handle;        
    }
    
    
    /**
     * Synchronized so that concurrent first map requests build only one MapHandle; it reads
     * properties at first use rather than when the factory is constructed.
     */
    private synchronized MapHandle getMapHandle() {
        if (this.mapHandle == null) {
            this.mapHandle = new MapHandle(properties);
        }
        return this.mapHandle;
    }
    
}
