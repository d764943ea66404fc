/*
 * Collects quiz questions by chatting with another robot through the jml MSN library. start logs
 * in, pauses, and sends "help". The listener answers either menu reply with "2". A reply
 * containing the 该题共 marker has its question and answer stored through ADD_IQ, and the listener
 * asks for the next one with "n". The count field, shared across listener calls, limits how many
 * times "n" is sent.
 */
package net.sf.meltalor.service.read.download.iq;

import net.sf.jml.Email;
import net.sf.jml.MsnContact;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.event.MsnMessageAdapter;
import net.sf.jml.impl.MsnMessengerFactory;
import net.sf.jml.message.MsnInstantMessage;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * 通过MSN与另一个机器人聊天获取智力题
 */
public class DownloadIq4 {
    protected static Logger logger = org.apache.log4j.Logger
            .getLogger(DownloadIq4.class);

    private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance
            .getBean("sqlDao");

    private String email = "robot@mail.example";

    private String password = "YOUR_PASSWORD";

    // 对方Email
    private String email1 = "jokebot@chat.example";

    private int count = 0;

    private int max = 30000;

    protected void initMessenger(MsnMessenger messenger) {
        messenger.addMessageListener(new MsnMessageAdapter() {
            public void instantMessageReceived(MsnSwitchboard switchboard,
                                               MsnInstantMessage message, MsnContact contact) {
                MsnMessenger messenger = switchboard.getMessenger();
                String content = message.getContent();
                int index = 0;
                // Menu checks come before the question check, so a reply matching a menu line is
                // never stored.
                if (content.indexOf("2. 『娱乐』") != -1) {
                    sendMessage(messenger, "2");
                } else if (content.indexOf("2. 智力题") != -1) {
                    sendMessage(messenger, "2");
                } else if ((index = content.indexOf("该题共")) != -1) {
                    // Text from the marker onward is cut off before saving.
                    content = content.substring(0, index);
                    saveIq(content);
                    logger.info("count=" + count);
                    logger.info(content);
                    // count is compared before incrementing, so "n" is sent while count is 0
                    // through 29999: 30000 requests in all.
                    if (count++ < max) {
                        sendMessage(messenger, "n");
                    }
                }
            }
        });
    }

    private void sendMessage(MsnMessenger messenger, String text) {
        // Every message goes to email1, whichever switchboard the reply came on.
        messenger.sendText(Email.parseStr(email1), text);
    }

    private void saveIq(String content) {
        if (content.startsWith("[智力题]")) {
            // substring(5) drops the five-character prefix [智力题].
            content = content.substring(5);
        }
        int index = content.indexOf("答案：");
        // Text with no 答案： marker stores nothing; the request for the next question is still sent.
        if (index == -1) {
            return;
        }
        // The answer starts three characters after the marker, the length of 答案：, and both parts
        // are trimmed.
        sqlDao.updateBySQLName("ADD_IQ", new Object[] {content.substring(0, index).trim(), content.substring(index + 3).trim()});
    }

    public void start() throws InterruptedException {
        MsnMessenger messenger = MsnMessengerFactory.createMsnMessenger(email,
                password);
        this.initMessenger(messenger);
        messenger.login();
        // A fixed ten-second pause separates login from the first "help".
        Thread.sleep(10000);
        sendMessage(messenger, "help");
    }
}
