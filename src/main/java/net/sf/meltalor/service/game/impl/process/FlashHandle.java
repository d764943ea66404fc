/*
 * Answers "flash" requests by replacing the message text with a configured link, marking it as an
 * activity and passing it to the callback. The sub-command at token index 1 picks the link
 * property, and an unknown sub-command falls back to the game link. The music path can send an
 * extra invitation first, and the pplive path sends two messages as a list. handle is
 * synchronized, so the single instance shared by the factory serves one request at a time.
 */
package net.sf.meltalor.service.game.impl.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.meltalor.service.game.impl.ConstantField;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

public class FlashHandle extends AbstractRequestHandle {
    protected static Logger logger = Logger.getLogger(FlashHandle.class);

    /**
     * config properties.include link of music,game,tv,pplive and call number.
     */
    private Properties properties;

    public FlashHandle(Properties properties) {
        this.properties = properties;
    }

    /**
     * @see net.sf.meltalor.util.service.api.RequestHandle#handle(net.sf.meltalor.util.message.InstanceMessage,
     *      net.sf.meltalor.util.service.api.ResponseCallback)
     */
    public synchronized void handle(InstanceMessage msg,
            ResponseCallback callback) {
        // Splits on single spaces or commas: "flash music abc" gives [flash, music, abc], and two
        // spaces in a row leave an empty token.
        String[] commands = msg.getText().split(" |,");
        InstanceMessage message = null;

        // The factory prefixes the biz code, so a bare "flash" yields one token and is rejected
        // here.
        if (commands.length < 2) {
            throw new IllegalArgumentException();
        }

        if (ConstantField.UNICOM.equals(commands[1])) {
            message = flashUnicom(msg);
        } else if (ConstantField.MUSIC.equals(commands[1])) {
            message = flashMusic(msg, callback);
        } else if (ConstantField.GAME.equals(commands[1])) {
            message = flashGame(msg);
        } else if (ConstantField.TV.equals(commands[1])) {
            message = playTv(msg);
        } else if (ConstantField.PPS.equals(commands[1])) {
            message = playPps(msg);
        } else if (ConstantField.PPLIVE.equals(commands[1])) {
            // The pplive reply is a list, so it is sent here and the method returns before the
            // single-message send below.
            callback.success(playPPLive(msg));
            return;
        } else {
            message = flashGame(msg);
        }
        callback.success(message);
    }

    private InstanceMessage flashMusic(InstanceMessage msg,
            ResponseCallback callback) {
        String[] commands = msg.getText().split(" |,");
        if (commands.length > 2) {
            // A third token is looked up with the QRY_MUSIC named query and passed as both
            // parameters. Only the first row found is used.
            List<Map> list = sqlDao.qryBySQLName("QRY_MUSIC", new Object[] {
                    commands[2], commands[2] });
            if (list != null && list.size() > 0) {
                // A clone carries the invitation, so the later changes to msg cannot overwrite the
                // text already sent.
                InstanceMessage clone = (InstanceMessage) msg.clone();
                Map map = list.get(0);
                clone.setText("你想听" + map.get("SINGER") + "演唱的'" + map.get("TITLE")
                        + "'吗? 接受邀请即可听音乐");
                callback.success(clone);
            }
        }
        String link = properties.getProperty(ConstantField.MUSIC_LINK);
        // Each "ACCOUNT" placeholder in the configured link becomes the sender's contact id.
        link = link.replace("ACCOUNT", msg.getContact());
        msg.setText(link);
        msg.setInnerType(InstanceMessage.INNERTYPE_ACTIVITY);
        return msg;
    }

    private InstanceMessage flashUnicom(InstanceMessage msg) {
        msg.setText(properties.getProperty(ConstantField.UNICOM_LINK));
        msg.setInnerType(InstanceMessage.INNERTYPE_ACTIVITY);
        return msg;
    }

    private InstanceMessage flashGame(InstanceMessage msg) {
        msg.setText(properties.getProperty(ConstantField.GAME_LINK));
        msg.setInnerType(InstanceMessage.INNERTYPE_ACTIVITY);
        return msg;
    }

    private InstanceMessage playTv(InstanceMessage msg) {
        msg.setText(properties.getProperty(ConstantField.TV_LINK));
        msg.setInnerType(InstanceMessage.INNERTYPE_ACTIVITY);
        return msg;
    }

    private InstanceMessage playPps(InstanceMessage msg) {
        msg.setText(properties.getProperty(ConstantField.PPS_LINK));
        msg.setInnerType(InstanceMessage.INNERTYPE_ACTIVITY);
        return msg;
    }

    private List<InstanceMessage> playPPLive(InstanceMessage msg) {
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        msg.setText(properties.getProperty(ConstantField.PPLIVE_LINK));
        msg.setInnerType(InstanceMessage.INNERTYPE_ACTIVITY);
        msg.setSingle(true);
        // Cloned after msg is set up, so the alert starts as a copy of the link message and only
        // its text and type change. The link message comes first in the list.
        InstanceMessage alertMsg = (InstanceMessage) msg.clone();
        alertMsg.setText(ConstantField.PPLIVE_ALERT);
        alertMsg.setInnerType(InstanceMessage.INNERTYPE_IM);
        alertMsg.setSingle(true);
        messages.add(msg);
        messages.add(alertMsg);
        return messages;
    }
}
