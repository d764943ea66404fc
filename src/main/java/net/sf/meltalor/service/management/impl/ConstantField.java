/*
 * Shared constants for the management service, grouped into four kinds. The refresh policies are
 * single static ExpiresRefreshPolicy objects whose periods are given in seconds (600 is ten
 * minutes, 3600 * 24 is 86400, one day), and every cache entry given one shares that instance. The
 * handler names are business codes that ManagementReqHandleFactory compares with a message's code
 * to choose a handler. The cache names are keys or key prefixes for the Cache bean:
 * AdvertisementEvent stores under CACHE_ADVERTISE with REFRESH_HOUR, and AliasHandle flushes
 * CACHE_ALIAS_PRIVATE. The prefixes ADD and DEL are the alias subcommands AliasHandle tests.
 */
package net.sf.meltalor.service.management.impl;

import com.opensymphony.oscache.base.EntryRefreshPolicy;
import com.opensymphony.oscache.web.filter.ExpiresRefreshPolicy;

/**
 * 系统常用常量字段
 */
public class ConstantField {

	// /////////////////////////////////////////////////////////////////////////////////////////
	// 刷新策略
	// /////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 10分钟一刷新
	 */
	public static final EntryRefreshPolicy REFRESH_10MINUTES = new ExpiresRefreshPolicy(
			600);

	/**
	 * 1小时刷新一次
	 */
	public static final EntryRefreshPolicy REFRESH_HOUR = new ExpiresRefreshPolicy(
			3600);

	/**
	 * 2小时一刷新
	 */
	public static final EntryRefreshPolicy REFRESH_2HOURS = new ExpiresRefreshPolicy(
			3600 * 2);

	/**
	 * 1天一刷新
	 */
	public static final EntryRefreshPolicy REFRESH_DAY = new ExpiresRefreshPolicy(
			3600 * 24);

	// /////////////////////////////////////////////////////////////////////////////////////////
	// 处理器
	// /////////////////////////////////////////////////////////////////////////////////////////
	/**
	 *类名:联系人请求处理器
	 */
	public static final String CONTACT = "contact";

	/**
	 *类名:帮助请求处理器
	 */
	public static final String HELP = "help";

	/**
	 *类名:便笺请求处理器
	 */
	public static final String NOTE = "note";

	/**
	 *类名:交易请求处理器
	 */
	public static final String DEAL = "deal";

	/**
	 *类名:数据字典处理器
	 */
	public static final String DATABASE = "db";

	/**
	 *类名:朋友索引处理器
	 */
	public static final String FRIEND = "friend";

	/**
	 *类名:机器人日志事件处理器
	 */
	public static final String ROBOTLOG = "log";

	/**
	 * 类名:别名处理器
	 */
	public static final String ALIAS = "alias";

	/**
	 * 类名：持久命令处理器
	 */
	public static final String COMMAND = "command";

	/**
	 * 类名：控制命令执行处理器
	 */
	public static final String CONTROL = "control";

	/**
	 * Business code for the welcome handler. ManagementReqHandleFactory matches it with
	 * equalsIgnoreCase, so "Welcome" or "WELCOME" selects the same handler. Values in this handler
	 * group must stay distinct, because the factory walks an if-else chain and takes the first
	 * match; a duplicate value would leave the later branch unreachable. Changing any of these
	 * strings also changes the word clients must send to reach that handler.
	 */
	public static final String WELCOME = "welcome";

	// /////////////////////////////////////////////////////////////////////////////////////////
	// 缓存信息
	// /////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 缓存：广告日志
	 */
	public static final String CACHE_ADVERTISE = "advertise";

	/**
	 * 缓存：命令 cache_{命令}
	 */
	public static final String CACHE_COMMAND = "command_";

	/**
	 * 缓存：是否包含某个错误 cache_{command}_{contact}_{content}
	 */
	public static final String CACHE_MESSAGE = "message_";

	/**
	 * 缓存：中国字的英文命令
	 */
	public static final String CACHE_ENGLISH_WORD = "english_word_";

	/**
	 * 缓存：缓存模式命令
	 */
	public static final String CACHE_PATTERNCOMMAND = "patterncommand_";

	/**
	 * 缓存：禁说单词
	 */
	public static final String CACHE_FORBIDDEN = "forbidden_";

	/**
	 * 缓存：每天的特殊日期的特殊信息
	 */
	public static final String EVERYDAY = "everyday_";

	/**
	 * 缓存：独有别名
	 */
	public static final String CACHE_ALIAS_PRIVATE = "alias_private";

	/**
	 * 缓存：共享别名
	 */
	public static final String CACHE_ALIAS_PUBLIC = "alias_public";
	
	/**
	 * 缓存：机器人语言(英文)
	 */
	public static final String CHAT_ALICE = "chat_english";
	
	/**
	 * 缓存：机器人语言（中文）
	 */
	public static final String CHAT_CHINESE = "chat_chinese";

	// /////////////////////////////////////////////////////////////////////////////////////////
	// 命令
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 *命令:退出
	 */
	public static final String QUIT = "quit";

	// /////////////////////////////////////////////////////////////////////////////////////////
	// 缓存模式命令
	// /////////////////////////////////////////////////////////////////////////////////////////
	/**
	 *类型：模式
	 */
	public static final String PATTERN = "PATTERN";

	/**
	 *类型：查询
	 */
	public static final String SELECT = "SELECT";

	/**
	 *类型：替换
	 */
	public static final String REPLACE = "REPLACE";

	/**
	 *类型：周期
	 */
	public static final String PERIOD = "PERIOD";

	/**
	 *类型：日期
	 */
	public static final String DATETIME = "DATETIME";

	/**
	 *类型：生成指令
	 */
	public static final String GENERATE_COMMAND = "GENERATECOMMAND";

	/**
	 *类型：联系email
	 */
	public static final String CONTACT_EMAIL = "CONTACTEMAIL";

	/**
	 *类型：执行方法
	 */
	public static final String FUNCTION = "FUNCTION";

	// /////////////////////////////////////////////////////////////////////////////////////////
	// 前辍
	// /////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 前辍：增加
	 */
	public static final String ADD = "add";

	/**
	 * 前辍：删除
	 */
	public static final String DEL = "del";

	/**
	 * 前辍：登录
	 */
	public static final String LOGIN = "login";

}
