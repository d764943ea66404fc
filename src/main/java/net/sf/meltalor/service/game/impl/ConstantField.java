/*
 * Shared string constants for the game handlers: command words compared with the token after the
 * biz code, property keys for configured links, reply texts for the guessing game, the cache key
 * prefix for a running game, and patterns for MUD output.
 */
package net.sf.meltalor.service.game.impl;

public class ConstantField {

	//alert message
	public static final String PPLIVE_ALERT = "您需要安装PPLive插件,贝贝会自动提示您安装";

	//command
	public static final String GAME = "game";
	public static final String MUSIC = "music";
	public static final String TV = "tv";
	public static final String PPLIVE = "pplive";
	public static final String PPS = "pps";
	public static final String UNICOM = "unicom";

	//config link keys
	public static final String MUSIC_LINK = "flash_music";
	public static final String GAME_LINK = "flash_game";
	public static final String TV_LINK = "tv_link";
	public static final String PPLIVE_LINK = "pplive_link";
	public static final String PPS_LINK = "pps_link";
	/**
	 * Same value as the UNICOM command word, so that word is also the property key.
	 */
	public static final String UNICOM_LINK = "unicom";

	public static final String START = "start";
	public static final String QUIT = "quit";
	public static final String GAME_START = "游戏开始了，您可要加油啊!\r\n请输入4位不重复的数字";
	public static final String GAME_INCORRECT_INPUT = "您必须输入４位不重复的数字,如:5379";
	public static final String GAME_NO_START = "您还没有开始游戏,请使用先使用start指令.详见help guess";
	public static final String GAME_SUCCESS = "恭喜您猜对了:)";
	public static final String GAME_FAILED = "您猜的不正确:(";
	/**
	 * Joined with the contact id to give one cache key per contact.
	 */
	public static final String GUESS_DIGIT = "guess_digit_";

	/**
	 * Matches a time prompt such as "09:15:42>".
	 */
	public static final String MUD_TIME_REGEXP = "[0-2][0-9](:[0-5][0-9]){2}>";
	/**
	 * Matches ANSI terminal color escapes such as ESC[1;31m.
	 */
	public static final String MUD_COLOR_REGEXP = "\033\\[\\d{0,3}(;\\d{1,2})"
			+ "{0,2}[a-zA-Z]";
}
