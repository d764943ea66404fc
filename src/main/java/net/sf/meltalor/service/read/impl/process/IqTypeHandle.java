/*
 * Lets a contact list the quiz types or choose one, storing the choice in the cache under
 * "IQTYPE_" plus the contact, where the quiz handler reads it. Two space-separated words list all
 * types, three set the type named by the third word, and any other count is rejected with an
 * exception.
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

public class IqTypeHandle implements RequestHandle
{
    private TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");

    private static Cache cache = (Cache)SpringInstance.getBean("cache");

    @Override
    public void handle(InstanceMessage msg, ResponseCallback callback)
    {
        String text = msg.getText();

        String[] codes = text.split(" ");

        List<InstanceMessage> messages;

        if (codes.length == 2)
        {
            //查询
            messages = this.qryIqType(msg);
        }
        else if (codes.length == 3)
        {
            //设置
            messages = this.setIqType(msg, codes[2]);
        }
        else
        {
            throw new IllegalArgumentException("您输入的参数不正确,请参考help iq");
        }

        callback.success(messages);
    }

    private List<InstanceMessage> qryIqType(InstanceMessage msg)
    {
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        List<IqType> types = this.sqlDao.qryBySQLName("QRY_ALLIQTYPE", null,IqType.class);
        for (IqType type : types)
        {
            // Each type becomes its own reply cloned from the request; an empty type table yields
            // an empty reply list.
            InstanceMessage message = (InstanceMessage)msg.clone();
            message.setText(type.toString());
            messages.add(message);
        }

        return messages;
    }

    private List<InstanceMessage> setIqType(InstanceMessage msg, String type)
    {
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        List<IqType> list = this.sqlDao.qryBySQLName("QRY_IQTYPE", new Object[]{type});
        // "a" is accepted without any database row and clears the stored choice, so the quiz
        // handler falls back to "a" for any type; every other symbol needs exactly one row from
        // QRY_IQTYPE.
        if ("a".equals(type) || list.size() == 1)
        {
            //将该联系人设置的测试类型写入缓存
            msg.setText("您的设置已经生效");
            if ("a".equals(type))
            {
                cache.removeEntry("IQTYPE_" + msg.getContact());
            }
            else
            {
                cache.putInCache("IQTYPE_" + msg.getContact(), type);
            }
        }
        else
        {
            // An unknown type gets a red reply with a hint instead of an exception, unlike a wrong
            // word count.
            msg.setColor(0xff0000);
            msg.setText("您设置的测试类型不存在.\r\n请输入iq type查看所有测试类型");
        }
        messages.add(msg);
        return messages;
    }

}
