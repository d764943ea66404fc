/*
 * Keeps a per-contact address book in the database, driven by text the factory has prefixed with
 * the biz code, for example "address ADD Tom 13800000000". The text is split on single spaces, and
 * the token count plus the second token choose add, delete or list. Each result goes back through
 * callback.success, while bad input throws IllegalArgumentException.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

public class AddressBookHandle extends AbstractRequestHandle {
    protected static Logger logger = Logger.getLogger(AddressBookHandle.class);
    /**
     * Accepts exactly eleven digits: a 1, then 3, 5 or 8, then nine more digits. matches() needs
     * the whole token, so "13800000000" passes and "12800000000" fails.
     */
    private final Pattern MOBILE_REG = Pattern.compile("1[358]\\d{9}");
    
    @Override
    public void handle(InstanceMessage msg, ResponseCallback callback) {
        // Splitting on one space means doubled spaces yield empty tokens and shift the counts
        // checked below.
        String[] content = msg.getText().split(" ");
        if (content.length < 2) {
            helpHandle.sendHelp(msg, callback);
        } else if (content.length == 4 && "ADD".equalsIgnoreCase(content[1])) {
            callback.success(addAddress(msg, content));
        } else if (content.length == 3 && "DEL".equalsIgnoreCase(content[1])) {
            callback.success(delAddress(msg, content));
        } else if ("LIST".equalsIgnoreCase(content[1])) {
            callback.success(listAddress(msg));
        }else{
            throw new IllegalArgumentException("您的输入不正确,输入address可以查看帮助");
        }
    }
    
    /**
     * 添加通讯录 ADD name mobile
     * @param msg
     * @param content
     */
    private InstanceMessage addAddress(InstanceMessage msg, String[] content) {
        if (!MOBILE_REG.matcher(content[3]).matches()) {
            throw new IllegalArgumentException("您输入的手机号不正确");
        }
        // Stores the sender's contact together with the given name and mobile number.
        sqlDao.updateBySQLName("ADD_ADDRESS", new Object[]{msg.getContact(), content[2], content[3]});
        msg.setText("您已经成功添加一条通讯录");
        return msg;
    }
    
    private List<InstanceMessage> listAddress(InstanceMessage msg) {
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        List list = sqlDao.qryBySQLName("QRY_ADDRESS", new Object[]{msg.getContact()});
        for (int i = 0; i < list.size(); i++) {
            // Each row gets its own clone of the request, so one reply message is sent per entry;
            // an empty result gives an empty list.
            InstanceMessage temp = (InstanceMessage)msg.clone();
            Map map = (Map)list.get(i);
            temp.setText(map.get("NAME").toString()+"<--->"+map.get("TELNUMBER").toString());
            messages.add(temp);
        }
        return messages;
    }

    /**
     * 删除通讯录 DEL name
     * @param msg
     * @param content
     * @return
     */
    private InstanceMessage delAddress(InstanceMessage msg, String[] content) {
        // The name fills two parameters of DEL_ADDRESS; an updated-row count of 0 selects the
        // not-found reply.
        int count = sqlDao.updateBySQLName("DEL_ADDRESS", new Object[]{msg.getContact(), content[2], content[2]});
        if (count == 0) {
            msg.setText("您的通讯录中没有"+content[2]);
        }else{
            msg.setText("您已经从通讯录中删除"+content[2]);
        }
        return msg;
    }
}
