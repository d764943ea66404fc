/*
 * Serves a paged list of business entries from the database, plus keyword search and a full view
 * of one entry. Commands arrive as "biz list", "biz search", "biz next" or "biz pre" at the start
 * of the joined text and are matched case-sensitively. Paging state is the start row kept in the
 * shared cache under "BIZ_START" plus the contact: list writes it, and next and previous read it
 * to move by ten rows. The DAO and cache are fetched from Spring when the class initialises, so
 * the Spring context must exist before first use.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class BizHandle implements RequestHandle{
    protected static final Logger logger = Logger.getLogger(BizHandle.class);
    private static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
    private static Cache cache = (Cache)SpringInstance.getBean("cache");
    
    @Override
    public void handle(InstanceMessage msg, ResponseCallback callback) throws Throwable {
        List<InstanceMessage> messages  = null;
        String text = msg.getText();
        // Prefix tests allow trailing text, so "biz previous" still selects previous.
        if (text.startsWith("biz list")) {
            messages = list(msg);
        } else if(text.startsWith("biz search")){
            messages = search(msg);
        } else if(text.startsWith("biz next")){
            messages = next(msg);
        } else if(text.startsWith("biz pre")){
            messages = previous(msg);
        } else {
            throw new IllegalArgumentException("您输入的参数不正确,请参考help biz");
        }
        callback.success(messages);
    }
    
    /**
     * 主入口
     * @param msg
     * @return
     */
    private List<InstanceMessage> list(InstanceMessage msg) {
        // Splits on spaces or commas. A third token, as in "biz list 5", is taken as an entry id
        // to view, while a bare "biz list" shows the first page.
        String[] codes = msg.getText().split(" |,");
        if (codes.length > 2) {
            return view(msg);
        }else{
            return list(msg, 1);
        }
    }
    
    /**
     * 列表
     * @param msg
     * @param start
     * @return
     */
    private List<InstanceMessage> list(InstanceMessage msg, int start) {
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        StringBuffer sb = new StringBuffer();
        // Clamps to 1, which also absorbs a previous step below the first page; for example,
        // cached 1 minus 10 gives -9, which is listed as 1.
        start = start < 1? 1 : start;
        // Passes start and start+10 as the row range; for start 11 that is 11 and 21.
        List list = sqlDao.qryBySQLName("QRY_BIZ_LIST", new Object[]{start, start+10});
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map)list.get(i);
            int id = Integer.parseInt(map.get("BUSINESSID").toString());
            sb.append(id).append(". ");
            sb.append(map.get("TITLE"));
            sb.append("\n");
        }
        if (sb.length() == 0) {
            sb.append("对不起,没有查到结果");
        }else{
        	// The start is cached only when the page had rows, so stepping past the end leaves the
        	// last non-empty page as the base for the next step.
        	cache.putInCache("BIZ_START"+msg.getContact(), start);
        }
        msg.setText(sb.toString());
        messages.add(msg);
        return messages;
    }
    
    
    private List<InstanceMessage> search(InstanceMessage msg) {
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        String[] codes = msg.getText().split(" |,");
        // Without a keyword it throws an IllegalArgumentException with no message.
        if (codes.length < 3) {
            throw new IllegalArgumentException();
        }
        StringBuffer sb = new StringBuffer();
        // Only the third token is searched, so "biz search a,b" looks for "a".
        List list = sqlDao.qryBySQLName("QRY_BIZ_SEARCH", new Object[]{codes[2]});
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map)list.get(i);
            int id = Integer.parseInt(map.get("BUSINESSID").toString());
            sb.append(id).append(". ");
            sb.append(map.get("TITLE"));
            sb.append("\n");
        }
        if (sb.length() == 0) {
            sb.append("对不起,没有查到结果");
        }
        msg.setText(sb.toString());
        messages.add(msg);
        return messages;
    }
    
    /**
     * 显示内容
     * @param msg
     * @return
     */
    private List<InstanceMessage> view(InstanceMessage msg) {
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        String[] codes = msg.getText().split(" |,");
        if (codes.length < 3) {
            throw new IllegalArgumentException();
        }
        try{
            // A non-numeric id surfaces as IllegalArgumentException through the catch below.
            int id = Integer.parseInt(codes[2]);
            StringBuffer sb = new StringBuffer();
            List list = sqlDao.qryBySQLName("QRY_BIZ_VIEW", new Object[]{id});
            // Each returned row is appended with the id, its title and its content.
            for (int i = 0; i < list.size(); i++) {
                Map map = (Map)list.get(i);
                sb.append(id).append(". ");
                sb.append(map.get("TITLE"));
                sb.append("\n\n");
                sb.append(map.get("CONTENT"));
            }
            if (sb.length() == 0) {
                sb.append("对不起,没有查到结果");
            }
            msg.setText(sb.toString());
            messages.add(msg);
            return messages;
        }catch(NumberFormatException ex){
            throw new IllegalArgumentException();
        }
    }
    
    
    private List<InstanceMessage> next(InstanceMessage msg) {
        // No cached start means this contact has not listed yet, so paging begins at row 1.
        Integer start = (Integer)cache.getFromCache("BIZ_START"+msg.getContact());
        if (start == null) {
            start = 1;
        }
        else{
            // Steps one page of ten forward; with a cached 11 it lists from 21.
            start += 10;
        }
        return list(msg, start);
    }
    
    /**
     * 上一页
     * @param msg
     * @return
     */
    private List<InstanceMessage> previous(InstanceMessage msg) {
        Integer start = (Integer)cache.getFromCache("BIZ_START"+msg.getContact());
        if (start == null) {
            start = 1;
        }
        else{
            start -= 10;
        }
        return list(msg, start);
    }
}
