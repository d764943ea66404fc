/*
 * Routes each incoming instant message to a command in a menu tree loaded from the database, sets
 * the message's command id, business code and text, and hands it to the callback's parse method.
 * handle first drops messages from forbidden contacts and resolves callback actions. It then
 * normalises the text and tries, in order: help and quit keywords, private and public aliases, a
 * walk of the typed tokens down the command tree, a retry of that walk from the root, and pattern
 * matching on segmented Chinese text. Per-contact state lives in the shared cache: the current
 * menu path under "command_" plus the contact, and the last handled message under "message_" plus
 * the contact. The command map, aliases, patterns and forbidden list are loaded lazily and cached
 * with expiry.
 */
package net.sf.meltalor.service.management.impl.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.management.impl.ConstantField;
import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.CharConvert;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.chinese.ChineseCommand;
import net.sf.meltalor.util.chinese.CommandPattern;
import net.sf.meltalor.util.chinese.WordSegment;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.Command;
import net.sf.meltalor.util.service.impl.CommandAlias;
import net.sf.meltalor.util.service.impl.CommandStack;

import org.apache.log4j.Logger;

public class CommandHandle implements RequestHandle{
	protected static Logger logger= Logger.getLogger(CommandHandle.class);
	/**
	 * Both collaborators are fetched from the Spring context once, when the class is initialised,
	 * and all instances share them.
	 */
	private static Cache cache=(Cache)SpringInstance.getBean("cache");
	private static TiSqlDao sqlDao=(TiSqlDao)SpringInstance.getBean("sqlDao");
	private static String WARNING="下次您不需要输入方括号";
	/**
	 * Full-width and ASCII bracket pairs that validateBracket strips when they wrap the whole
	 * input.
	 */
	private static String BRACKET1="【";
	private static String BRACKET2="】";
	private static String BRACKET3="[";
	private static String BRACKET4="]";
	
	
	/**
	 * Normalisation happens before bracket checks and parsing, so commands, aliases and keywords
	 * are compared against trimmed lower-case text. Only a callback result of 0 parses the text. A
	 * result of 1 keeps the command id and business code set by callback and goes straight to
	 * display naming and dispatch.
	 */
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		//检测是否是被禁用的邮箱
		if(isForbiddenEmail(msg))
			return;
		
		// A result of -1 (chat quit, unknown callback type or an exception) ends handling without
		// any reply.
		int ret=callback(msg);
		if(ret==-1)
			return;//异常情况
		if(ret==0){
			String content=CharConvert.toSBCS(msg.getText());
			content=content.toLowerCase();
			
			msg.setText(content.trim());//剔除接受消息前后的空格
			validateBracket(msg,callback);//检查输入的括号
			// Only INNERTYPE_IM messages are parsed. When parseCommand finds no command, Chinese
			// pattern matching runs, and it sets business code chat_chinese when nothing matches.
			if(msg.getInnerType()==InstanceMessage.INNERTYPE_IM){
				if(!parseCommand(msg))
					parseChinseCommand(msg);
			}
		}
		
		setDisplayName(msg);
		callback.parse(msg);//调用响应接口
		
		// The message is cached after dispatch so that parseChinseCommand can read it as the
		// previous message when the contact's next message arrives.
		cache.putInCache("message_"+msg.getContact(), msg, ConstantField.REFRESH_2HOURS);
	}
	
	/**
	 * 校验是否存在多余的【】或者[]，去掉多余的括号，并将警告信息回复用户
	 * @param msg
	 * @param callback
	 */
	private void validateBracket(InstanceMessage msg,ResponseCallback callback){
		// Only one bracket pair that wraps the whole text is removed: "[help]" becomes "help" and
		// "【】" becomes an empty string. The warning goes out through callback.success on a clone,
		// before the main reply.
		String content=msg.getText();
		if((content.startsWith(BRACKET1)&&content.endsWith(BRACKET2))
		||(content.startsWith(BRACKET3)&&content.endsWith(BRACKET4))){
			content=content.substring(1, content.length()-1);
			msg.setText(content);
			
			InstanceMessage warning=(InstanceMessage)msg.clone();
			warning.setText(WARNING);
			callback.success(warning);
		}
	}
	
	/**
	 * 检查邮箱是否是被禁用的
	 * @param msg
	 * @return
	 */
	private boolean isForbiddenEmail(InstanceMessage msg){
		// The list is served from the cache and reloaded only when that entry has expired, so
		// matching uses exact, case-sensitive equality on the contact.
		List<String> forbiddenEmails=getForbiddenEmail();
		if(forbiddenEmails==null)
			return false;
		return forbiddenEmails.contains(msg.getContact());
	}
	
	/**
	 * 回调处理
	 * @param msg
	 * @return	0：命令行处理，1：菜单回退，-1：消息不再处理
	 */
	private int callback(InstanceMessage msg){
		// The finally block resets the callback type to NONE on every path, so a message is
		// treated as a callback only once even if it is handled again.
		if(msg.getCallback()==InstanceMessage.CALLBACK_TYPE_NONE)
			return 0;
		try{
			if(msg.getCallback()==InstanceMessage.CALLBACK_TYPE_QUITMENU){
				// Quitting a menu pops one level from the contact's stored path and answers with
				// help for the parent node. With no stored path the result is still 1, and the
				// command id and business code are left as they were.
				CommandStack commandStack=(CommandStack)cache.getFromCache("command_"+msg.getContact());
				if(commandStack!=null){
					commandStack.pop();
					Command command=this.getCommands().get(commandStack.toCommand());
					msg.setCommandId(command.getCommandId());
					msg.setBizCode("help");
					
					cache.putInCache("command_"+msg.getContact(), commandStack, ConstantField.REFRESH_2HOURS);
				}
				return 1;
			}else if(msg.getCallback()==InstanceMessage.CALLBACK_TYPE_QUITCHAT){
				// Dropping the stored path makes the next message start parsing from the root
				// menu.
				cache.removeEntry("command_"+msg.getContact());
				return -1;
			}else if(msg.getCallback()==InstanceMessage.CALLBACK_TYPE_RESEND){
				msg.setBizCode("manual_answer");
				return 1;
			}else if(msg.getCallback()==InstanceMessage.CALLBACK_TYPE_REHANDLE){
				return 0;
			}else{
				return -1;
			}
		}catch(Exception ex){
			logger.error(ex,ex);
			return -1;
		}finally{
			msg.setCallback(InstanceMessage.CALLBACK_TYPE_NONE);
		}
	}
	
	/**
	 * 命令行解析，主要是处理【退出】，【回到上级菜单】，【回到主菜单】等命令，以及序列号的处理，特别说明一点，序列号只能有一个
	 * 根据命令查找命令id，然后交给具体的处理逻辑
	 */
	private boolean parseCommand(InstanceMessage msg){
		// Alias conversion is skipped while the stored node has needQuit set, so input in that
		// state is taken literally. Help and quit keywords are checked after alias conversion, so
		// an alias expanding to "?" or "q" also triggers them.
		if(!isNeedQuit(msg))
			convertAliasMessage(msg);
		if(helpConvert(msg)||quitConvert(msg))
			return true;
		else
			return isValidateCommand(msg);
	}
		
	
	private boolean isEnglish(String content){
		List<String> list=getEnglishWord();
		if(list.contains(content))
			return false;
		if(content.getBytes().length==content.length())
			return true;
		else
			return false;
	}
	
	/**
	 * Walks the menu tree along the tokens, starting from the contact's stored path or root "0",
	 * using the path keys of the command map. Example: with no stored path and tokens "a b", it
	 * looks up "0", pushes "a", looks up "0 a", pushes "b", then looks up "0 a b". It stops early
	 * at the first node whose send2Biz is "1". On a lookup miss it retries from the root through
	 * convertAliasCommand.
	 */
	private boolean isValidateCommand(InstanceMessage msg){
		String content=msg.getText();
		
		content=content.replaceAll(" {2,}", " ");//去掉重复空格
		content=content.trim();
		String[] temp=content.split(" ");
		
		Map<Object, Command> commands=this.getCommands();
		Command command=null;
		
		CommandStack commandStack=(CommandStack)cache.getFromCache("command_"+msg.getContact());
		if(commandStack==null||commandStack.isEmpty()){
			commandStack=new CommandStack("0");
		}
		command=commands.get(commandStack.toCommand());
		// Parsing restarts at the root in two cases, so the token is not fed to the current
		// service. The first is when the stored node hands input to the business side and the user
		// types that node's code again. The second is when a reserved node without needQuit
		// receives a token that is itself a top-level command.
		if(command!=null&&"1".equals(command.getSend2Biz())&&(temp[0].equals(command.getCode())
				||"1".equals(command.getReserved())&&!"1".equals(command.getNeedQuit())&&commands.get("0 "+temp[0])!=null)){
			commandStack=new CommandStack("0");//状态中又输入了该指令,或保留状态中输入了一级指令:从主菜单开始解析
		}
		int i=0;//当前请求命令的索引
		int bizCodeIndex=0;//当前业务标识符对应的当前请求命令的索引
		boolean isCmdError=false;
		msg.setBizCode(null);//强制设置为null
		// The loop runs i from 0 up to temp.length, one more pass than there are tokens, so the
		// node reached by the last token is also looked up. Popping and then pushing
		// command.getCode() swaps an alias path element for the canonical code, since the map also
		// holds alias paths.
		do{
			command=commands.get(commandStack.toCommand());
			commandStack.pop();
			
			if(command==null){
				isCmdError=true;
				break;
			}
			
			commandStack.push(command.getCode());
			
			//将首个别名替换
			if(i>0&&i<=temp.length&&command.getAliasCode()!=null){
				temp[i-1]=command.getAliasCode();
			}
			
			msg.setCommandId(command.getCommandId());
			// bizCodeIndex records the first token after the node that introduced the current
			// business code. Text from that token on becomes the message text.
			if(command.getBizCode()!=null&&!command.getBizCode().equals(msg.getBizCode())){
				msg.setBizCode(command.getBizCode());//修改业务代码
				bizCodeIndex=i;
			}
			
			if("1".equals(command.getSend2Biz()))//执行过程中，找到需要交给业务处理的命令
				break;
			
			if(i<temp.length)
				commandStack.push(temp[i]);
				
			
		}while(i++<temp.length);
		
		if(isCmdError){
			if(convertAliasCommand(msg))
				return true;
			else
				return false;
		}
		
		//只有msg的业务代码不为空才进行处理
		if(msg.getBizCode()!=null&&!"0".equals(command.getSend2Biz())){
			if(!"1".equals(command.getNeedQuit())&&!"1".equals(command.getReserved())){//服务中剩余一个保留字符
				commandStack.pop();//出栈
			}
			
			// The path is cached before validation, so it stays updated even when isValidate
			// rejects the text and the method returns false.
			cache.putInCache("command_"+msg.getContact(), commandStack, ConstantField.REFRESH_2HOURS);
			
			StringBuffer sb=new StringBuffer();
			// Example: tokens "a b c" with the business code introduced at i 1 give the text "b
			// c", where "b" may already have been replaced by an alias code.
			for(int j=bizCodeIndex;j<temp.length;j++){
				sb.append(" ").append(temp[j]);
			}
			content=sb.toString().trim();
			if(!command.isValidate(content))
				return false;
			msg.setText(content);
			
			//在修改业务代码后，再次判断是否要退出
			if(isQuit(msg)){
				commandStack.pop();//出栈
				cache.putInCache("command_"+msg.getContact(), commandStack, ConstantField.REFRESH_2HOURS);
			}
			
			return true;
		}else{
			// Menu-only input gets help for the reached node. The node stays on the path only when
			// it has children, so a leaf reached this way is left.
			msg.setBizCode("help");
			if(!hasChild(command, commands)){//能作为参数输入的命令，其子结点必须存在，否则就是错误
				commandStack.pop();//出栈
			}
			cache.putInCache("command_"+msg.getContact(), commandStack, ConstantField.REFRESH_2HOURS);
			return true;
		}
	}
	
	/**
	 * 转换别名，目前只接受第一个命令需要转换别名
	 */
	private boolean convertAliasCommand(InstanceMessage msg){
		String content=msg.getText();
		content=content.replaceAll(" {2,}", " ");//去掉重复空格
		
		content=content.trim();
		String[] temp=content.split(" ");
		try{
			Integer.parseInt(temp[0]);
			return false;//如果请求串首字符为数字则强制转换失败
		}catch(Exception e){}
		
		Map<Object, Command> commands=this.getCommands();
		Command command=null;
		
		CommandStack commandStack=new CommandStack("0");
		int i=0;//当前请求命令的索引
		int bizCodeIndex=0;//当前业务标识符对应的当前请求命令的索引
		boolean isCmdError=false;
		msg.setBizCode(null);//强制设置为null
		do{
			command=commands.get(commandStack.toCommand());
			commandStack.pop();
			
			if(command==null){
				isCmdError=true;
				break;
			}
			
			commandStack.push(command.getCode());
			
			//将首个别名替换
			if(i>0&&i<=temp.length&&command.getAliasCode()!=null){
				temp[i-1]=command.getAliasCode();
			}
			
			msg.setCommandId(command.getCommandId());
			if(command.getBizCode()!=null&&!command.getBizCode().equals(msg.getBizCode())){
				msg.setBizCode(command.getBizCode());//修改业务代码
				bizCodeIndex=i;
			}
			
			if("1".equals(command.getSend2Biz()))//执行过程中，找到需要交给业务处理的命令
				break;
			
			if(i<temp.length)
				commandStack.push(temp[i]);
				
			
		}while(i++<temp.length);
		
		// Fails when the walk missed a node or never reached a business code.
		if(isCmdError||msg.getBizCode()==null)
			return false;
		// Unlike isValidateCommand, this also pops a menu node without children, before the path
		// is cached.
		if(!"1".equals(command.getNeedQuit())&&!"1".equals(command.getReserved())&&(!"0".equals(command.getSend2Biz())||!hasChild(command, commands))){//服务中剩余一个保留字符
			commandStack.pop();//出栈
		}
		
		cache.putInCache("command_"+msg.getContact(), commandStack, ConstantField.REFRESH_2HOURS);
		
		//只有msg的业务代码不为空才进行处理
		if(msg.getBizCode()!=null&&!"0".equals(command.getSend2Biz())){
			StringBuffer sb=new StringBuffer();
			for(int j=bizCodeIndex;j<temp.length;j++){
				sb.append(" ").append(temp[j]);
			}
			content=sb.toString().trim();
			if(!command.isValidate(content))
				return false;
			msg.setText(content);
			return true;
		}else{
			msg.setBizCode("help");
			return true;
		}
	}
	
	/**
	 * 先转换私有别名，然后转换公共别名
	 * @param msg
	 */
	private void convertAliasMessage(InstanceMessage msg){
		if(!this.convertPrivateAlias(msg)){//私有别名是使用者自定义的，优先级要高于公有别名
			this.convertPublicAlias(msg);
		}
	}
	
	/**
	 * 将别名转换成命令
	 * @param msg
	 */
	private boolean convertPublicAlias(InstanceMessage msg){		
		//对命令别名进行处理，将别名替换为命令
		Map<String,String> alias=(Map<String,String>)cache.getFromCache("alias_public");
		
		if(alias==null){
			alias=new HashMap<String,String>();
			// The alias map is built once per cache lifetime. Each alias maps to its command's
			// simple path, plus the stored parameter when present.
			List<CommandAlias> list=sqlDao.qryBySQLName("QRY_PUBLIC_ALIAS", null, CommandAlias.class);
			Map<Object, Command> commands=this.getCommands();
			for(CommandAlias commandAlias:list){
				String command=commands.get(commandAlias.getCommandId()).getCommandStack().toSimpleCommand();
				if(commandAlias.getParameter()!=null){
					command=command+" "+commandAlias.getParameter();
				}
				alias.put(commandAlias.getAlias(), command);
			}
			cache.putInCache("alias_public", alias, ConstantField.REFRESH_HOUR);
		}
		
		boolean isAlias=false;
		String content=msg.getText().trim();
		int index=content.indexOf(" ");
		String command;
		if(index==-1){
		    command=content;
		}else{
		    command=content.substring(0, index);
		}
		
		String aliasCommand=alias.get(command); 
		if(aliasCommand!=null&&index!=-1){
			aliasCommand=aliasCommand+content.substring(index);
		}
		if(aliasCommand!=null){
			msg.setText(aliasCommand);
			//清除缓存中正在操作的命令
			cache.putInCache("command_"+msg.getContact(), null, ConstantField.REFRESH_2HOURS);//无论如何，都清缓存
			isAlias=true;
		}
		
		return isAlias;
	}
	
	/**
	 * 将别名转换成命令
	 * @param msg
	 */
	private boolean convertPrivateAlias(InstanceMessage msg){		
		//对命令别名进行处理，将别名替换为命令
		Map<String,String> alias=(Map<String,String>)cache.getFromCache("alias_private");
		
		if(alias==null){
			alias=new HashMap<String,String>();
			List<CommandAlias> list=sqlDao.qryBySQLName("QRY_PRIVATE_ALIAS", null, CommandAlias.class);
			Map<Object, Command> commands=this.getCommands();
			for(CommandAlias commandAlias:list){
				String command=commands.get(commandAlias.getCommandId()).getCommandStack().toSimpleCommand();
				if(commandAlias.getParameter()!=null){
					command=command+" "+commandAlias.getParameter();
				}
				// The lookup below builds the same contact plus "_" plus alias key, so each
				// contact sees only its own aliases.
				alias.put(commandAlias.getContactEmail()+"_"+commandAlias.getAlias(), command);//私有别名的key比公有别名多了contactEmail
			}
			cache.putInCache("alias_private", alias, ConstantField.REFRESH_HOUR);
		}
		
		boolean isAlias=false;
		String contact=msg.getContact();
		String content=msg.getText().trim();
		int index=content.indexOf(" ");
		String command;
		if(index==-1){
		    command=content;
		}else{
		    command=content.substring(0, index);
		}
		
		String cacheCommand=alias.get(contact+"_"+command);//私有别名的key比公有别名多了contactEmail 
		if(cacheCommand!=null&&index!=-1){
			cacheCommand=cacheCommand+content.substring(index);
		}
		if(cacheCommand!=null){
			msg.setText(cacheCommand);
			//清除缓存中正在操作的命令
			cache.putInCache("command_"+msg.getContact(), null, ConstantField.REFRESH_2HOURS);//无论如何，都清缓存
			isAlias=true;
		}
		
		return isAlias;
	}
	
	/**
	 * 检查当前缓存中正在执行的命令(未处理前的命令)是否执行完回到上级菜单,一般处理在接受到输入消息时调用，用于控制别名转换
	 * 如果命令不存在，默认是执行完毕，可以执行【回到上级菜单】操作
	 * 否则，取执行的命令，判断该命令是否执行完毕
	 * @param msg 输入的消息
	 * @return
	 */
	private boolean isNeedQuit(InstanceMessage msg){
		// A true result here turns off alias conversion for the incoming message.
		CommandStack commandStack=(CommandStack)cache.getFromCache("command_"+msg.getContact());//没有取到历史命令，表示当前命令执行完毕
		if(commandStack==null){
			return false;
		}else{
			Map<Object, Command> commands=this.getCommands();
			Command command=commands.get(commandStack.toCommand());//命令结构是否存在
			if(command!=null&&"1".equals(command.getNeedQuit())){//处理结束后，无论?还是返回都要返回到上级菜单
				return true;
			}
			return false;
		}
	}
	
	/**
	 * 检查命令操作完毕后，是否需要回到上级菜单,一般处理在命令执行完毕后，即命令状态切换后，用于及时自动切换回上级菜单
	 * 如果命令不存在，默认是执行完毕，可以执行【回到上级菜单】操作
	 * 否则，取执行的命令，判断该命令是否执行完毕
	 * @param msg 输入的消息
	 * @return
	 */
	private boolean isQuit(InstanceMessage msg){
		// Returns true only for text ending in "quit" while a path is stored, and then only when
		// that path's node is missing or has needQuit set.
		if(!msg.getText().endsWith("quit"))
			return false;
		CommandStack commandStack=(CommandStack)cache.getFromCache("command_"+msg.getContact());//没有取到历史命令，表示当前命令执行完毕
		if(commandStack==null){
			return false;
		}else{
			Map<Object, Command> commands=this.getCommands();
			Command command=commands.get(commandStack.toCommand());//命令结构是否存在
			if(command!=null&&!"1".equals(command.getNeedQuit()))//处理结束后，无论?还是返回都要返回到上级菜单
				return false;
			return true;
		}
	}
	
	/**
	 * 获取处理逻辑关系集合，当前按缓存过滤
	 */
	private synchronized Map<Object,Command> getCommands(){
		// Synchronized on this handler so that one thread at a time builds the map. Every command
		// is stored under its command id and under its full path string. A command with an alias
		// code is also stored under the path with its last element replaced by the lower-cased
		// alias code. Lookups by id, code path or alias path therefore all reach the same object.
		Map<Object,Command> commands=(Map<Object,Command>)cache.getFromCache("command_");
		
		if(commands==null){
			List<Command> list=sqlDao.qryBySQLName("QRY_COMMAND_TREE", null, Command.class);//按树的深度先序遍历来查询
			
			commands=new HashMap<Object,Command>();
			int level=0;
			CommandStack commandStack=new CommandStack();
			Command[] stack=new Command[20];
			// Rows arrive in depth-first pre-order with 1-based levels. stack keeps the latest
			// command at each level, which limits depth to 20. When a row is not deeper than the
			// previous one, level minus its level plus one elements are popped. For example, after
			// a level 3 row, a level 2 row pops 2 elements and leaves its parent's path before its
			// own code is pushed.
			for(int i=0;i<list.size();i++){
				Command command=list.get(i);
				stack[command.getLevel()-1]=command;
				
				if(command.getLevel()<=level)
					commandStack.pop(level-command.getLevel()+1);					
				level=command.getLevel();
				
				// A child without its own business code or name inherits the parent's, which is
				// already resolved, so values flow down the whole subtree.
				if(level>1){
					if(command.getBizCode()==null)
						command.setBizCode(stack[level-2].getBizCode());//设置通用的第一次生效的biz_code
					if(command.getName()==null)
						command.setName(stack[level-2].getName());//设置通用的第一次生效的提示语
				}
				commandStack.push(command.getCode());
				// Each command gets its own clone of the path, because commandStack keeps changing
				// as rows are read.
				command.setCommandStack((CommandStack)commandStack.clone());
				commands.put(command.getCommandId(), command);
				commands.put(commandStack.toCommand(), command);
				
				if(command.getAliasCode()!=null){
					CommandStack preCommandStack=(CommandStack)commandStack.clone();
					preCommandStack.pop();
					preCommandStack.push(command.getAliasCode().toLowerCase());
					commands.put(preCommandStack.toCommand(), command);
				}
				
			}
			cache.putInCache("command_", commands, ConstantField.REFRESH_HOUR);
			
			return commands;
		}else
			return commands;
	}
	
	/**
	 * 获取英文关键词
	 */
	private List<String> getEnglishWord(){
		List<String> englishWord=(List<String>)cache.getFromCache("english_word_");
		if(englishWord==null){
			englishWord=new ArrayList<String>();
			
		    List<Map> list=sqlDao.qryBySQLName("QRY_UNICOM_ENGLISH_KEY", null);
			for(Map map:list){
				englishWord.add(map.get("ENGLISHWORD").toString());
			}
			cache.putInCache("english_word_", englishWord, ConstantField.REFRESH_HOUR);
			return englishWord;
		}else{
			return englishWord;
		}
	}
	
	/**
	 * 获取被禁用的Email
	 */
	static List<String> getForbiddenEmail(){
		List<String> forbiddenEmails=(List<String>)cache.getFromCache("forbidden_");
		if(forbiddenEmails==null){
		    List<Map> list=sqlDao.qryBySQLName("QRY_FORBIDDEN_EMAIL", null);
		    forbiddenEmails=new ArrayList<String>();
			for(Map map:list){
				forbiddenEmails.add((String)map.get("FORBIDDENEMAIL"));
			}
			cache.putInCache("forbidden_", forbiddenEmails, ConstantField.REFRESH_10MINUTES);
			
			return forbiddenEmails;
		}else
			return forbiddenEmails;
	}
	
	/**
	 * 智能匹配关键词，匹配到预定义的模式后，如果成功，返回true，否则返回false。
	 * 模式主要包含预定义的内容，以及参数，参数可以通过之前预定义的分隔符进行预处理，参数包含正则匹配参数。
	 * 
	 * 普通pattern，smartpattern
	 */
	private boolean parseChinseCommand(InstanceMessage msg){		
		List<CommandPattern> commandPatterns=(List<CommandPattern>)cache.getFromCache("patterncommand_");
		
		if(commandPatterns==null){
			// Each pattern's command string is computed once per cache lifetime as its command's
			// full path plus the optional parameter.
			commandPatterns=sqlDao.qryBySQLName("QRY_PATTERNCOMMANDS", null, CommandPattern.class);
			Map<Object, Command> commands=this.getCommands();
			for(CommandPattern commandPattern:commandPatterns){
				String command=commands.get(commandPattern.getCommandId()).getCommandStack().toCommand();
				if(commandPattern.getParameter()!=null){
					command=command+" "+commandPattern.getParameter();
				}
				commandPattern.setCommand(command);
			}
			cache.putInCache("patterncommand_", commandPatterns, ConstantField.REFRESH_HOUR);
		}
		
		if(commandPatterns==null)
			return false;
		String content=msg.getText();
		String segment=WordSegment.segment(content);
		segment=segment.trim().toLowerCase();
		
		//根据消息，获取最后一条消息
		InstanceMessage lastMessage=(InstanceMessage)cache.getFromCache("message_"+msg.getContact());
		for(CommandPattern commandPattern:commandPatterns){
			String match=ChineseCommand.parse(commandPattern, content, segment,lastMessage,msg);
			if(match==null){
				continue;
			}else{
				Map<Object, Command> commands=this.getCommands();
				//如果有后缀，只有在找到第一个模式的时候才做别名转换，后面不另外做转换
				if(match.startsWith("-1")){
					String[] splits=match.split(" ");
					Command lastCommand=commands.get(Integer.valueOf(splits[1]));
					if(lastCommand.getAliasCode()==null){
						break;//记录找到,同理后续命令省去尝试
					}
					String replacement=lastCommand.getCommandStack().toCommand();
					if(splits.length>2&&lastCommand.getAliasCode().equals(splits[2])){
						match=match.replaceFirst(splits[0]+" "+splits[1]+" "+splits[2], replacement);
					}else{
						match=match.replaceFirst(splits[0]+" "+splits[1], replacement);
					}
				}
				
				CommandStack commandStack=new CommandStack(match);
				Command command=null;
				StringBuffer sb=new StringBuffer();//将参数保存，等待添加到指令的末尾
				// Trailing tokens that are not a known path move, in order, to the front of the
				// parameter buffer until a known node is found. Example: match "0 a x y" with only
				// "0 a" known yields parameters "x y" for node "0 a". If every element is popped,
				// the next pattern is tried.
				while(commandStack.size()>0){//没有找到我们会当做输入参数
					command=commands.get(commandStack.toCommand());
					if(command==null){//没有找到我们会当做输入参数
						sb.insert(0, commandStack.pop()+" ");
						continue;
					}
				
					// For a service node, its alias code (or else its code) is prepended to the
					// parameters only when its parent has the same business code. The node is
					// popped from the stored path unless it is reserved.
					if("1".equals(command.getSend2Biz())){
						//如果出现最后节点，则不用做别名转换，或者当前节点和下级节点的agent不同，也不用做别名转换
						CommandStack preCommandStack=(CommandStack)commandStack.clone();
						preCommandStack.pop();
						Command preCommand=commands.get(preCommandStack.toCommand());
						if(preCommand!=null&&command.getBizCode().equals(preCommand.getBizCode())){//null表示首次执行bizCode为null，不需要做别名转换，代理相同
							sb.insert(0, (command.getAliasCode()!=null?command.getAliasCode():command.getCode())+" ");
						}//否则别名转换在函数外层去执行
						
						if(!"1".equals(command.getReserved())){//服务中剩余一个保留字符
							commandStack.pop();
						}
					}
					
					msg.setCommandId(command.getCommandId());
					msg.setBizCode(command.getBizCode());
					msg.setText(sb.toString().trim());
					cache.putInCache("command_"+msg.getContact(), commandStack, ConstantField.REFRESH_2HOURS);
					
					return true;
				}
			}		
		}
		//没有找到，消息传递给分词模块
		msg.setBizCode("chat_chinese");
		return false;
	}
	
	/**
	 * 帮助转换，主要用于判断用户输入的是否是【?】、【help】、【.】或【..】，如果是，则转到相应的菜单
	 * @param msg
	 * @return
	 */
	private boolean helpConvert(InstanceMessage msg){
		// With no stored path, root "0" is used. "?" and "help" return to the root, "." re-shows
		// the current menu, and ".." moves up one level but never past the root. A node with
		// menuProxy set passes "." and ".." on to normal parsing.
		String content=msg.getText();
		if(content.equals("?")||content.equalsIgnoreCase("help")||content.equals(".")||content.equals("..")){
			Map<Object, Command> commands=this.getCommands();
			CommandStack commandStack=(CommandStack)cache.getFromCache("command_"+msg.getContact());
			if(commandStack==null||commandStack.isEmpty()){//没有缓存的命令,则默认回主菜单
				commandStack=new CommandStack("0");
			}
			Command command=commands.get(commandStack.toCommand());
			if("1".equals(command.getMenuProxy())&&(content.equals(".")||content.equals("..")))
				return false;				
			if(content.equals("?")||content.equalsIgnoreCase("help")){//help
	    		commandStack.pop(commandStack.size()-1);
	    	}if("..".equals(content)&&commandStack.size()>1){//直接上级菜单
	    		commandStack.pop();
	    	}
			
			command=commands.get(commandStack.toCommand());
			msg.setCommandId(command.getCommandId());
			msg.setBizCode("help");
			cache.putInCache("command_"+msg.getContact(), commandStack, ConstantField.REFRESH_2HOURS);
			return true;
		}else
			return false;
	}
	
	/**
	 * q操作转换，如果当前菜单存在q操作，则替换，否则使用默认的文本进行提示
	 * @param msg
	 * @return
	 */
	private boolean quitConvert(InstanceMessage msg){
		// Handles only the exact text "q", and only when the help table has a row and a path is
		// stored. The reply is a bracketed notice naming the node (or a generic notice), then the
		// first HELPTEXT row. It is shown in red with request set to false, and the stored path is
		// cut back to its first element.
		String content=msg.getText();
		if(!content.equals("q"))
			return false;
		
		// This query runs on every "q", unlike the cached lookups elsewhere.
		List<Map> list=sqlDao.qryBySQLName("QRY_QUITHELP", null);
		if(list.size()==0)
			return false;//表示一种特殊情况，表格中没有QUIT信息
		
		CommandStack commandStack=(CommandStack)cache.getFromCache("command_"+msg.getContact());
		if(commandStack==null)
			return false;
		Map<Object, Command> commands=this.getCommands();
		Command command=commands.get(commandStack.toCommand());
		
		StringBuffer sb=new StringBuffer("[");
		if(command.getName()!=null)
			sb.append(command.getName()).append("已退出");
		else
			sb.append("您已经退出该状态");
		sb.append("]\r\n");
		sb.append(list.get(0).get("HELPTEXT"));
		msg.setCommandId(command.getCommandId());
		msg.setColor(0xFF0000);
		msg.setRequest(false);
		msg.setText(sb.toString());
		
		commandStack.pop(commandStack.size()-1);
		cache.putInCache("command_"+msg.getContact(), commandStack, ConstantField.REFRESH_2HOURS);
		return true;
	}
	
	private void setDisplayName(InstanceMessage msg){
		// Produces root name, "/", node name: root "Main" and node "Weather" give "Main/Weather",
		// while the root keeps its own name. The root is the entry under integer key 0. An unknown
		// command id leaves the name unchanged.
		Map<Object, Command> commands=this.getCommands();
		Command command=commands.get(msg.getCommandId());
		if(command==null)
			return;
		msg.setName(command.getName());
		
		Command rootCommand=commands.get(0);
		if(!command.equals(rootCommand)){
			msg.setName(new StringBuilder(String.valueOf(rootCommand.getName())).append("/")
					.append(msg.getName()).toString());
		}
	}
	
	/**
	 * Scans every map value, so each command is visited once per key it is stored under. Returns
	 * true as soon as any command's parent id equals this command's id.
	 */
	private boolean hasChild(Command command,Map<Object, Command> commands){
		for(Iterator i=commands.keySet().iterator();i.hasNext();){
			Command temp=commands.get(i.next());
			if(command.getCommandId().equals(temp.getParentId()))
				return true;
		}
		return false;
	}
}
