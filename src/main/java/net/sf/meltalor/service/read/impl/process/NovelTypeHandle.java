/*
 * Replies to a request with the list of novel types, one per line. The list is loaded from the
 * database only when the cache holds nothing under "noveltype_", and is then stored there. Later
 * requests reuse that cached list, and the reply text is written into the incoming message.
 */
package net.sf.meltalor.service.read.impl.process;

import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class NovelTypeHandle implements RequestHandle{
    
    protected final static Logger logger = Logger.getLogger(NovelTypeHandle.class);
    
    private static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
    
    private static Cache cache = (Cache)SpringInstance.getBean("cache");

    /**
     * @see net.sf.meltalor.util.service.api.RequestHandle#handle(InstanceMessage, ResponseCallback)
     */
    public void handle(InstanceMessage msg, ResponseCallback callback){
        List<InstanceMessage> messages = this.qryNovelType(msg);
        callback.success(messages);
    }
    
    /**
     * 将答案放进cache中,下次直接到缓存中取
     * @param msg
     * @return
     */
    public List<InstanceMessage> qryNovelType(InstanceMessage msg){
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        // The key has no contact part, so one cached list serves every user; a list that has
        // changed in the database is not seen while the cached entry exists.
        List<NovelType> types = (List<NovelType>)cache.getFromCache("noveltype_");
        if(types == null){
            types = sqlDao.qryBySQLName("QRY_NOVELTYPE", null, NovelType.class);
            cache.putInCache("noveltype_", types);
        }
        StringBuffer sb = new StringBuffer();
        for(NovelType type : types){
            sb.append(type.toString() + "\r\n");
        }
        // An empty type list gives an empty reply text rather than a message of its own.
        msg.setText(sb.toString());
        messages.add(msg);
        return messages;
    }
}
