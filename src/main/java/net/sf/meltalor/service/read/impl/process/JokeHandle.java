/*
 * Sends up to five random jokes to a contact, limited to the type that contact picked earlier if
 * any. handle takes the wanted number from the third word of the text, and getJoke repeats for
 * each joke the same draw as the quiz handler: a random position from the cached count for the
 * type, then a named query. Counts per type and their total under "a" are loaded into the cache
 * together on first need.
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

public class JokeHandle implements RequestHandle
{
    protected static Logger logger = Logger.getLogger(JokeHandle.class);

    private static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");

    private static Cache cache = (Cache)SpringInstance.getBean("cache");

    @Override
    public void handle(InstanceMessage msg, ResponseCallback callback)
    {
        String text = msg.getText();
        String[] codes = text.split(" ");

        int count = 1;
        // A missing or non-numeric third word leaves the count at 1; a parse failure is only
        // logged.
        if (codes.length > 2)
        {
            try
            {
                count = Integer.parseInt(codes[2]);
            }
            catch (Exception ex)
            {
                logger.error(ex.getMessage(),ex);
            }
        }
        List<InstanceMessage> messages = this.getJoke(msg,count);

        callback.success(messages);
    }

    private List<InstanceMessage> getJoke(InstanceMessage msg, int count)
    {
        List<InstanceMessage> ret = new ArrayList<InstanceMessage>();
        // Only the upper bound is clamped: asking for 20 gives 5, while zero or a negative number
        // skips the loop and sends an empty list.
        count = count > 5 ? 5 : count;
        for (int i = 0; i < count; i++)
        {
            // Type and count are read again on every pass, so each draw is independent and the
            // same joke can come twice.
            String symbol = this.getTypeSymbol(msg);
            long jokeCount = getJokeCount(symbol);
            long random = (long)(1 + jokeCount * Math.random());
            InstanceMessage message = (InstanceMessage)msg.clone();

            List<Joke> jokes;
            if ("a".equals(symbol))
            {
                jokes = this.sqlDao.qryBySQLName("QRY_JOKE", new Object[]{random}, Joke.class);
            }
            else
            {
                jokes = this.sqlDao.qryBySQLName("QRY_JOKE_BY_TYPE", new Object[]{symbol, random}, Joke.class);
            }
            // A draw with no matching row is skipped, not retried, so fewer jokes than asked may
            // be returned.
            if (jokes.size() == 0) continue;
            message.setText(jokes.get(0).toString());
            message.setSingle(true);
            ret.add(message);
        }
        return ret;
    }

    private static String getTypeSymbol(InstanceMessage msg)
    {
        String symbol = (String)cache.getFromCache("JOKETYPE_" + msg.getContact());
        if (symbol == null)
        {
            //随机类型
            symbol = "a";
        }
        return symbol;
    }

    private static long getJokeCount(String symbol)
    {
        Long count = (Long)cache.getFromCache("JOKECOUNT_" + symbol);
        if (count == null)
        {
            loadJokeCount();
            count = (Long)cache.getFromCache("JOKECOUNT_" + symbol);
        }
        return count;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void loadJokeCount()
    {
        long all = 0;

        List<Map> list = sqlDao.qryBySQLName("QRY_JOKECOUNT_BY_TYPE", null);
        for (int i = 0; i < list.size(); i++)
        {
            Map map = list.get(i);
            long count = Long.valueOf(map.get("JOKECOUNT").toString());
            // Same layout as the quiz counts: one entry per symbol under "JOKECOUNT_" and their
            // sum under "JOKECOUNT_a".
            cache.putInCache("JOKECOUNT_" + map.get("SYMBOL"), Long.valueOf(count));
            all += count;
        }
        cache.putInCache("JOKECOUNT_a", all);
    }

}
