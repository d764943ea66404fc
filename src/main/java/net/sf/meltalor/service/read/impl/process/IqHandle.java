/*
 * Serves a random quiz question to a contact, preceded by the answer to the question that contact
 * was given last time. getIq draws a random position from a per-type question count, fetches one
 * question with it through a named query, and caches that question under "IQ_" plus the contact so
 * the next request can reveal its answer. Counts are loaded lazily from the database into the
 * cache, one entry per type symbol plus their total under "a", which is also the symbol used when
 * the contact has chosen no type.
 */
package net.sf.meltalor.service.read.impl.process;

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

public class IqHandle implements RequestHandle
{
    protected static Logger logger = Logger.getLogger(IqHandle.class);

    private static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");

    private static Cache cache = (Cache)SpringInstance.getBean("cache");

    @Override
    public void handle(InstanceMessage msg, ResponseCallback callback)
    {

        List<InstanceMessage> messages = this.getIq(msg);

        callback.success(messages);
    }

    private List<InstanceMessage> getIq(InstanceMessage msg)
    {
        List<InstanceMessage> ret = new ArrayList<InstanceMessage>();
        // This must run before the new question is cached below, otherwise the reply would reveal
        // the answer to the question being asked now.
        InstanceMessage answer = this.getLastIqAnswer(msg);
        if (answer != null)
            ret.add(answer);

        String symbol = this.getTypeSymbol(msg);
        long iqCount = this.getIqCount(symbol);
        // Math.random() lies in [0,1), so the result lies in 1..iqCount: with 40 questions and a
        // draw of 0.5 it is (long)21.0 = 21, and with a count of 0 it is always 1.
        long random = (long)(1 + iqCount * Math.random());

        List<Iq> iqs;
        if ("a".equals(symbol))
        {
            iqs = this.sqlDao.qryBySQLName("QRY_IQ", new Object[]{random},Iq.class);
        }
        else
        {
            iqs = this.sqlDao.qryBySQLName("QRY_IQ_BY_TYPE", new Object[]{symbol, random},Iq.class);
        }

        // With no matching row the exception ends the request before the callback, so neither the
        // answer built above nor a new question is sent.
        if (iqs.size() == 0)
        {
            throw new IllegalArgumentException("对不起,系统没有找到相关记录");
        }
        InstanceMessage message = (InstanceMessage)msg.clone();
        Iq iq = iqs.get(0);

        message.setText(iq.toString());
        message.setSingle(true);
        ret.add(message);

        //记录用户当前的题目,下次请求时显示其答案
        cache.putInCache("IQ_" + msg.getContact(), iq);

        return ret;
    }

    private InstanceMessage getLastIqAnswer(InstanceMessage msg)
    {
        Iq iq = (Iq)cache.getFromCache("IQ_" + msg.getContact());
        if (iq == null)
        {
            return null;
        }
        InstanceMessage message = (InstanceMessage)msg.clone();
        message.setText("[答案]:\r\n" + iq.getAnswer());
        message.setSingle(true);
        // Answers are marked in red (0xff0000) to set them apart from the question that follows.
        message.setColor(0xff0000);
        return message;
    }

    private static String getTypeSymbol(InstanceMessage msg)
    {
        String symbol = (String)cache.getFromCache("IQTYPE_" + msg.getContact());
        if (symbol == null)
        {
            //随机类型
            symbol = "a";
        }
        return symbol;
    }

    private static long getIqCount(String symbol)
    {
        // A cache miss for any symbol reloads the counts of every type at once.
        Long count = (Long)cache.getFromCache("IQCOUNT_" + symbol);
        if (count == null)
        {
            loadIqCount();
            count = (Long)cache.getFromCache("IQCOUNT_" + symbol);
        }
        return count;
    }

    @SuppressWarnings({"unchecked","rawtypes"})
    private static void loadIqCount()
    {
        long all = 0;

        List<Map> list = sqlDao.qryBySQLName("QRY_IQCOUNT_BY_TYPE",null);
        for (int i=0;i<list.size();i++)
        {
            Map map = list.get(i);
            // IQCOUNT is parsed through its string form, so any numeric column type works; rows of
            // 30 and 12 cache those two counts and 42 under "IQCOUNT_a".
            long count = Long.valueOf(map.get("IQCOUNT").toString());
            cache.putInCache("IQCOUNT_" + map.get("SYMBOL"), Long.valueOf(count));
            all += count;
        }
        cache.putInCache("IQCOUNT_a", all);
    }

}
