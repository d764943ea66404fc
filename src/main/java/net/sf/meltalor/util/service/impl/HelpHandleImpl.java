/*
 * Finds help for a message's command, falling back through parent commands, and sends it as a red
 * text message, followed after a one-second pause by an optional link message. getHelp checks a
 * per-command cache, then the database, and walks up the command tree by rewriting the message's
 * command id and calling itself again. sendHelp clones the message only after getHelp, so both
 * replies carry the command id whose help was found.
 */
package net.sf.meltalor.util.service.impl;

import com.opensymphony.oscache.base.EntryRefreshPolicy;
import com.opensymphony.oscache.web.filter.ExpiresRefreshPolicy;

import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.Help;
import net.sf.meltalor.util.service.api.HelpHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

public class HelpHandleImpl implements HelpHandle{

	/**
	 * Cached help entries expire after 60 * 60 seconds.
	 */
	private static final EntryRefreshPolicy refresh = new ExpiresRefreshPolicy(60 * 60);
	private static final String HELP_CACHE = "help_";

	private TiSqlDao sqlDao;
	private Cache cache;

	public HelpHandleImpl() {
		sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
		cache = (Cache)SpringInstance.getBean("cache");
	}

	public void handle(InstanceMessage msg, ResponseCallback callback) {
		sendHelp(msg, callback);
	}

	public void sendHelp(InstanceMessage msg, ResponseCallback callback) {
		Help help = getHelp(msg);
		// If no help exists anywhere up to command 0, nothing is sent.
		if(help == null) return ;
		InstanceMessage helpTextMsg = (InstanceMessage) msg.clone();

		String helpText = help.getHelpText();
		String helpName = help.getHelpName();
		// With a name, the text becomes a line announcing the state, then a blank line, then the
		// help body.
		if(help.getHelpName() != null){
			helpText = "您已进入[" + helpName + "]状态.\r\n\r\n" + helpText;
		}

		helpTextMsg.setText(helpText);
		helpTextMsg.setColor(0xFF0000);
		helpTextMsg.setSingle(true);
		helpTextMsg.setInnerType(InstanceMessage.INNERTYPE_IM);
		callback.success(helpTextMsg);

		try {
			// Blocks the handling thread for one second between the text reply and the link reply;
			// an interrupt only prints its stack trace, and the link is still sent.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		String helpLink = help.getHelpLink();
		if(helpLink == null || helpLink.length() == 0){
			return ;
		}

		InstanceMessage helpLinkMsg = (InstanceMessage) msg.clone();
		// Every occurrence of ACCOUNT in the link is replaced by the sender's contact.
		helpLink = helpLink.replace("ACCOUNT", msg.getContact());

		helpLinkMsg.setText(helpLink);
		helpLinkMsg.setInnerType(InstanceMessage.INNERTYPE_ACTIVITY);
		callback.success(helpLinkMsg);
	}

	@SuppressWarnings("unchecked")
	public Help getHelp(InstanceMessage msg) {
		Integer commandId = msg.getCommandId();
		// The cache key is "help_" plus the id, for example "help_42". Only ids that have their
		// own help row get cached, so help found through a parent is cached under the parent's id.
		Help help = (Help)cache.getFromCache(HELP_CACHE + commandId);
		if(help == null){
			List<Help> list = sqlDao.qryBySQLName("QRY_HELP", new Object[]{commandId}, Help.class);
			if(list.size() == 0){
				// Command 0 is the root, so with no row there the search ends with null. Otherwise
				// the id becomes the parent's id, or 0 when there is no parent, and the lookup
				// repeats. Example: 42 with parent 7 and no rows for 42 tries 7, then 7's parent,
				// and so on down to 0.
				if(commandId == 0)
					return null;
				List<Map> temp = sqlDao.qryBySQLName("QRY_COMMAND_PARENTID", new Object[]{commandId});
				if(temp.size() == 0 || temp.get(0).get("PARENTID") == null)
					msg.setCommandId(0);
				else{
					msg.setCommandId(Integer.valueOf(temp.get(0).get("PARENTID").toString()));
				}
				// The recursion leaves msg's command id set to the command where help was found,
				// or 0, and the caller sees that change.
				help = getHelp(msg);
			}else{
				help = list.get(0);
				cache.putInCache(HELP_CACHE + commandId, help, refresh);
			}
		}
		return help;
	}
}
