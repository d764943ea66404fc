/*
 * Handles an incoming instant message for a contact. When the contact should be greeted, it
 * records the greeting, replies with one welcome text picked at random from the database and,
 * unless disabled, sends a help message. It then delivers and deletes any stored history answers
 * for this robot and contact. Flags come from getProperty, and queries go through a DAO bean
 * fetched from Spring when the class loads.
 */
package net.sf.meltalor.service.management.impl.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

public class WelcomeHandle extends AbstractRequestHandle {
  protected static Logger logger = Logger.getLogger(WelcomeHandle.class);

  private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance
      .getBean("sqlDao");

  private RobotLogHandle robotLogHandle = new RobotLogHandle();

  @Override
  public void handle(InstanceMessage msg, ResponseCallback callback) {
    // Counting the welcome before replying means the contact's next message finds a non-zero count
    // and is not greeted again, unless ALWAYS_SEND_WELCOME is TRUE.
    if (isNeedWelcome(msg)) {
      updateWelcomeTimes(msg);
      callback.success(welcome(msg));

      String isSendHelp = getProperty("WELCOME_SEND_HELP", null);
      // A missing property still sends help; only FALSE, in any letter case, turns it off.
      if (!"FALSE".equalsIgnoreCase(isSendHelp)) {
        InstanceMessage clone = (InstanceMessage) msg.clone();
        clone.setCommandId(0);
        helpHandle.sendHelp(clone, callback);
      }
    }

    sendHistoryMsg(msg, callback);
  }

  private List<InstanceMessage> welcome(InstanceMessage msg) {
    List<InstanceMessage> list = new ArrayList<InstanceMessage>();
    List<Map> messages = sqlDao.qryBySQLName("QRY_WELCOME", null);

    if (messages.size() == 0)
      return list;

    // Math.random() is in [0,1), so the index is 0..size-1; with 3 rows and 0.7 it is (int) 2.1 =
    // 2.
    int index = (int) (Math.random() * messages.size());

    InstanceMessage temp = (InstanceMessage) msg.clone();
    temp.setInnerType(InstanceMessage.INNERTYPE_IM);
    temp.setSingle(true);
    temp.setText(messages.get(index).get("CONTENT").toString());
    list.add(temp);

    return list;
  }

  private boolean isNeedWelcome(InstanceMessage msg) {
    String isAlwaysSendWelcome = getProperty("ALWAYS_SEND_WELCOME", "FALSE");
    if ("TRUE".equalsIgnoreCase(isAlwaysSendWelcome)) {
      return true;
    }

    List<Map> messages = sqlDao.qryBySQLName("QRY_WELCOME_TIMES",
        new Object[]{msg.getContact()});

    // No row, or a WELCOMETIMES of 0, means the contact was never welcomed; a null or non-numeric
    // value throws and counts as already welcomed.
    if (messages.size() == 0) {

      return true;
    } else {
      try {
        if (Integer.parseInt(messages.get(0).get("WELCOMETIMES").toString()) == 0) {
          return true;
        } else {
          return false;
        }
      } catch (Exception e) {
        return false;
      }

    }

  }

  private void updateWelcomeTimes(InstanceMessage msg) {
    try {

      Object[] args = new Object[]{msg.getContact()};
      int count = sqlDao.updateBySQLName("MOD_WELCOME_TIMES", args);

      // Zero updated rows means the contact has no row yet, so one is inserted and the contact is
      // recorded; trying the update first keeps an existing contact from being inserted twice.
      if (count == 0) {
        sqlDao.updateBySQLName("ADD_WELCOME_TIMES", args);
        // 第一次欢迎，要加联系人记录
        robotLogHandle.addContact(msg);
      }
    } catch (Exception e) {
      // Errors are only logged, so the welcome reply still goes out.
      logger.error(e, e);
    }
  }

  @SuppressWarnings("unchecked")
  private void sendHistoryMsg(InstanceMessage msg, ResponseCallback callback) {
    try {
      String isSendHistory = getProperty("NEED_SEND_HISTORY", null);
      if ("TRUE".equalsIgnoreCase(isSendHistory)) {
        String format = getProperty("HISTORY_QUESTION_FORMAT", null);
        String sql1 = "SELECT * FROM T_MSGTOMSN T WHERE ROBOTEMAIL=? AND MSNACC=?";
        String sql2 = "DELETE FROM T_MSGTOMSN WHERE ID=?";
        List<InstanceMessage> ret = new ArrayList<InstanceMessage>();
        List<Map> list = sqlDao.qryBySQLText(sql1,
            new Object[]{msg.getRobot(), msg.getContact()});

        // Each row becomes one message formatted with QUESTION then MSG, and the row is deleted
        // once its message is built; an exception midway leaves earlier rows deleted and skips
        // callback.success.
        for (Map map : list) {
          InstanceMessage clone = (InstanceMessage) msg.clone();
          clone.setInnerType(InstanceMessage.INNERTYPE_IM);
          clone.setText(String.format(format,
              map.get("QUESTION"), map.get("MSG")));
          ret.add(clone);

          sqlDao.updateBySQLText(sql2,
              new Object[]{Integer.valueOf(map.get("ID").toString())});
        }

        // Called once with all messages, even when no rows were found.
        callback.success(ret);
      }

      return;
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
  }
}
