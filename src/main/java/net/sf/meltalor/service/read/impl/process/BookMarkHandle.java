/*
 * Records a bookmark for the novel page a contact is reading and replies with a status text in
 * place of the request. handle accepts only text starting with "novel set" and passes it to
 * setBookMark, which checks the slot number, looks up the contact's cached page and writes the
 * bookmark through named SQL statements.
 */
package net.sf.meltalor.service.read.impl.process;

import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.read.impl.ConstantField;
import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class BookMarkHandle implements RequestHandle
{
    protected final static Logger logger = Logger.getLogger(BookMarkHandle.class);

    private static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");

    private static Cache cache = (Cache)SpringInstance.getBean("cache");

    @Override
    public void handle(InstanceMessage msg, ResponseCallback callback)
    {
        List<InstanceMessage> messages = null;
        String text = msg.getText();
        if (text.startsWith("novel set"))
        {
            messages = this.setBookMark(msg);
            callback.success(messages);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public List<InstanceMessage> setBookMark(InstanceMessage msg)
    {
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        // Splits on a single space or a comma, so "novel set 3" and "novel set,3" both put the
        // slot at index 2; fewer than three tokens is rejected.
        String[] codes = msg.getText().split(" |,");
        if (codes.length < 3)
        {
            throw new IllegalArgumentException();
        }
        int bookmark = Integer.parseInt(codes[2]);
        // A slot outside 1..MAX_BOOKMARK only gets a notice and touches neither cache nor
        // database.
        if (bookmark <= 0 || bookmark > ConstantField.MAX_BOOKMARK)
        {
            msg.setText("您最多能拥有5个书签");
        }
        else
        {
            // The current page is held in the cache under "page_" plus the contact; without it the
            // reply says no novel is open.
            NovelPage page = (NovelPage)cache.getFromCache("page_" + msg.getContact());
            if (page == null)
            {
                msg.setText("您现在并没有看小说");
            }
            else
            {
                // Tries to move an existing bookmark in this slot first; a row count of zero means
                // none existed, so ADD_BOOKMARK inserts one.
                int count = this.sqlDao.updateBySQLName("SET_BOOKMARK", new Object[]{page.getNovelPageId(), msg.getContact(), bookmark});
                if (count == 0)
                {
                    this.sqlDao.updateBySQLName("ADD_BOOKMARK", new Object[]{msg.getContact(), bookmark, page.getNovelPageId()});
                }
                msg.setText("您设置的书签已经成功");
            }
        }
        messages.add(msg);
        return messages;
    }
}
