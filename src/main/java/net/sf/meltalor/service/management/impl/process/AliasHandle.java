/*
 * Manages a contact's command aliases. handle splits the text on runs of spaces, expecting the
 * business code as word 0 and a subcommand as word 1: "add <alias> <command...>", "del <alias>" or
 * "list". Add and del change rows through named SQL statements and flush the private alias cache
 * entry so later lookups reload; list formats the contact's rows. Too few words or an unknown
 * subcommand throw IllegalArgumentException, and each reply reuses the incoming message with its
 * text replaced.
 */
package net.sf.meltalor.service.management.impl.process;

import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.management.impl.ConstantField;
import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class AliasHandle implements RequestHandle{
	protected static Logger logger = Logger.getLogger(AliasHandle.class);
	private TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
	private Cache cache = (Cache)SpringInstance.getBean("cache");
	
	public AliasHandle(){
	}
	
	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		// Example: "alias add gm good morning" gives codes [alias, add, gm, good, morning];
		// subcommands are matched ignoring case.
		String[] codes = msg.getText().split(" {1,}");
		InstanceMessage message  = null;
		if(codes.length < 2) 
			throw new IllegalArgumentException();
		if(ConstantField.ADD.equalsIgnoreCase(codes[1])){
			// add needs at least the code, subcommand, alias name and one command word.
			if(codes.length < 4) 
				throw new IllegalArgumentException();
			message = addAlias(msg);
		}else if(ConstantField.DEL.equalsIgnoreCase(codes[1])){
			if(codes.length < 3) 
				throw new IllegalArgumentException();
			message = delAlias(msg);
		}else if("list".equalsIgnoreCase(codes[1])){
			if(codes.length < 2) 
				throw new IllegalArgumentException();
			message = qryAlias(msg);
		}else{
			throw new IllegalArgumentException();
		}
		callback.success(message);
	}
	
	
	@SuppressWarnings("unchecked")
	private InstanceMessage qryAlias(InstanceMessage msg){
		List<Map> list = sqlDao.qryBySQLName("QRY_ALIAS", new Object[]{msg.getContact()});
		StringBuffer content = new StringBuffer();
		for (Map map : list) {
			// Each row becomes "ALIAS --> COMMAND" on its own line; no rows leaves content empty
			// and gives the not-set reply.
			content.append(map.get("ALIAS")+" --> "+map.get("COMMAND")+"\r\n");
		}
		if(content.length() == 0){
			msg.setText("您未设置别名!");
		}else{
			msg.setText(content.toString());
		}
		return msg;
	}
	
	private InstanceMessage addAlias(InstanceMessage msg){
		String[] codes = msg.getText().split(" {1,}");
		StringBuffer content = new StringBuffer();
		// Words from index 3 on form the command; for [alias, add, gm, good, morning] this builds
		// "good morning " and trim drops the last space.
		for (int i = 3; i< codes.length;i++) {
			content.append(codes[i]+ " ");
		}
		// update an existing alias first, insert it when none was updated
		int size = sqlDao
				.updateBySQLName(
						"UPDATE_ALIAS",
						new Object[] { content.toString().trim(),
								msg.getContact(), codes[2] });
		// ADD_ALIAS takes contact, alias, command, while UPDATE_ALIAS took command first; each
		// array must match its statement's placeholders.
		if (size == 0) {
			sqlDao.updateBySQLName("ADD_ALIAS", new Object[] {
					msg.getContact(), codes[2], content.toString().trim()});
		}
		msg.setText("您的设置已成功!");
		// Flushed after every add, so the next reader reloads the private aliases.
		cache.flushEntry(ConstantField.CACHE_ALIAS_PRIVATE);
		return msg;
	}
	
	private InstanceMessage delAlias(InstanceMessage msg){
		String[] codes = msg.getText().split(" {1,}");
		int size = sqlDao.updateBySQLName("DEL_ALIAS", new Object[]{msg.getContact(),codes[2]});
		// Zero rows means this contact has no alias of that name; the cache is flushed only when a
		// row was removed.
		if(size == 0){
			msg.setText("您要删除的别名["+codes[2]+"]不存在!");
		}else{
			msg.setText("您已成功删除别名:"+codes[2]);
			cache.flushEntry(ConstantField.CACHE_ALIAS_PRIVATE);
		}
		return msg;
	}
	
}
