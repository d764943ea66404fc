/*
 * Matches a user message against a command's regular expression and, on success, expands the
 * command's template into the final command string. The template is split into words: each run of
 * ASCII letters and digits is one word, and every other character is a word of its own. Operator
 * keywords push a ChineseOperator onto a stack, and later words are appended to the operator on
 * top. Once an operator's parentheses balance, calculate pops it, evaluates it with the matching
 * helper and appends the result to the operator below. The DAO and the date format are created
 * once when the class loads.
 */
package net.sf.meltalor.util.chinese;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.meltalor.util.NumberUtil;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;

public class ChineseCommand {

	/**
	 * SELECT operators run their SQL through this DAO.
	 */
	private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance
			.getBean("sqlDao");
	private static SimpleDateFormat formatY = new SimpleDateFormat(
			"yyyyMMddHHmm");

	/**
	 * 分词命令的解析(不考虑是否需要分词)
	 * 
	 * @param command
	 * @param content
	 * @return 是否匹配
	 */
	public static boolean match(CommandPattern command, String content,
			String segment) {
		Pattern p = command.getPattern();
		String matcherStr = content;
		// When needSegment is 1, the regex is tested against the segmented text, otherwise against
		// the raw content; parse makes the same choice.
		if (command.getNeedSegment() == 1) {
			matcherStr = segment;
		}

		return p.matcher(matcherStr).matches();
	}

	/**
	 * 分词命令的解析(不考虑是否需要分词)
	 * 
	 * @param command
	 * @param content
	 * @return 返回命令内容
	 */
	public static String parse(CommandPattern command, String content,
			String segment) {
		// Without messages, a GENERATECOMMAND or CONTACTEMAIL operator makes the whole parse
		// return null.
		return parse(command, content, segment, null, null);
	}

	/**
	 * 分词命令的解析(不考虑是否需要分词)
	 * 
	 * @param command
	 *            定制的命令
	 * @param content
	 * @param segment
	 *            分词结果
	 * @param lastMessage
	 *            GENERATECOMMAND操作参数使用的是用户的上次输入的内容，即lastMessage，
	 *            因此，如果GENERATECOMMAND分词，则lastMessage不能为null
	 * @return 返回命令内容
	 */
	public static String parse(CommandPattern command, String content,
			String segment, InstanceMessage lastMessage,
			InstanceMessage currentMessage) {
		try {
			Pattern p = command.getPattern();
			String matcherStr = content;
			if (command.getNeedSegment() == 1) {
				matcherStr = segment;
			}
			// matcherStr is also the text that every operator helper works on.
			Matcher m = p.matcher(matcherStr);

			if (!m.matches()) {
				return null;
			}

			String cmd = command.getCommand();
			if (cmd == null) {
				cmd = "";
			}
			StringBuffer word1 = new StringBuffer();
			StringBuffer word2 = new StringBuffer();
			Stack<ChineseOperator> stack = new Stack<ChineseOperator>();
			int length = cmd.length();
			char ch;
			boolean isSplitChar; // 一个单词的结束标示，有空格和所有的操作符
			// For "stock list FUNCTION(a.b)" the words are stock, space, list, space, FUNCTION,
			// "(", a, ".", b and ")". The last ")" brings the brace count back to zero, so the
			// FUNCTION result replaces the whole call, giving "stock list " followed by that
			// result.
			for (int i = 0; i < length; i++) {
				ch = cmd.charAt(i);
				isSplitChar = isSplitChar(word1, ch);
				// 一个单词的结束
				if (i == 0 || (!isSplitChar)) {
					// The first character always starts a word. A character that continues the
					// current word is appended, except at the last position, where the word must
					// still be flushed below.
					word1.append(ch);
					if (i < length - 1) {
						continue;
					}
				}
				// 检查一个单词是否存在
				word2.delete(0, word2.length());
				// word2 takes the finished word, and word1 restarts with the current character,
				// which is either the next word's first character or a one-character separator.
				word2.append(word1); // 操作符
				word1.delete(0, word1.length());
				word1.append(ch); // 本次判断的字符，有可能是操作符，有可能是单词的一部分

				String wordTemp = word2.toString();

				// A keyword opens a new operator whose content starts with its own name, so a
				// helper later receives text like "REPLACE(a,b)" and cuts off "REPLACE(" and the
				// last character.
				if ("PATTERN".equals(wordTemp) || "SELECT".equals(wordTemp)
						|| "REPLACE".equals(wordTemp)
						|| "DATETIME".equals(wordTemp)
						|| "PERIOD".equals(wordTemp)
						|| "GENERATECOMMAND".equals(wordTemp)
						|| "CONTACTEMAIL".equals(wordTemp)
						|| "FUNCTION".equals(wordTemp)) {
					// 操作符
					ChineseOperator operator = new ChineseOperator(wordTemp);
					operator.addWord(wordTemp);
					stack.push(operator);
				} else {
					// Text before any operator goes into an unnamed operator at the bottom of the
					// stack; it is never evaluated and collects the final output.
					if (stack.size() == 0) {
						stack.push(new ChineseOperator(null));
					}
					ChineseOperator operator = stack.lastElement();
					operator.addWord(wordTemp);
					if (!calculate(stack, operator, matcherStr, lastMessage,
							currentMessage)) {
						return null;
					}
					// 末尾有多余的，不是操作符的字符
					if (i > 0 && (i == length - 1) && isSplitChar) {
						// When the template ends with a separator such as ")", that character is
						// still only in word1, so it is added here; this is what closes an
						// operator at the very end.
						operator = stack.lastElement();
						operator.addWord(word1.toString());
						if (!calculate(stack, operator, matcherStr,
								lastMessage, currentMessage)) {
							return null;
						}
					}
				}
			}
			// The top of the stack is the result. An empty template gives "", and an operator
			// whose closing parenthesis never came returns its unevaluated text.
			return stack.isEmpty() ? "" : stack.pop().getContent().toString();
		} catch (Exception ex) {
			// Any exception, including one thrown inside a helper, is printed and the method
			// returns null.
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 计算操作符中的内容
	 * 
	 * @param stack
	 * @param operator
	 * @return
	 */
	private static boolean calculate(Stack<ChineseOperator> stack,
			ChineseOperator operator, String matcherStr,
			InstanceMessage lastMessage, InstanceMessage currentMessage) {

		// 是否结束操作符
		if ((operator.getName() != null) && (operator.getBraceCount() == 0)
				&& (operator.getContent().length() > 0)) {
			// Only a named operator with balanced parentheses and some content is evaluated; the
			// unnamed output operator and operators still waiting for ")" stay on the stack.
			operator = stack.pop();
			String opName = operator.getName();
			String opContent = operator.getContent().toString();
			String arg = null;
			if ("PATTERN".equals(opName)) {
				arg = pattern(opContent, matcherStr);
			} else if ("SELECT".equals(opName)) {
				arg = select(opContent, matcherStr);
			} else if ("REPLACE".equals(opName)) {
				arg = replace(opContent, matcherStr);
			} else if ("DATETIME".equals(opName)) {
				arg = datetime(opContent, matcherStr);
			} else if ("PERIOD".equals(opName)) {
				arg = period(opContent, matcherStr);
			} else if ("GENERATECOMMAND".equals(opName)) {
				arg = generateCommand(opContent, lastMessage);
			} else if ("CONTACTEMAIL".equals(opName)) {
				arg = contactEmail(opContent, currentMessage);
			} else if ("FUNCTION".equals(opName)) {
				arg = function(opContent, matcherStr);
			}
			// 有不正常的结果，命令不完整
			if (arg == null) {
				// A null from a helper makes parse return null for the whole command.
				return false;
			}
			// The value is appended to the enclosing operator, so a nested call feeds its result
			// into the outer operator's argument text; if the stack is empty, a new unnamed
			// operator holds it.
			if (stack.size() > 0) {
				operator = stack.lastElement();
				operator.addWord(arg);
			} else {
				ChineseOperator temp = new ChineseOperator(null);
				temp.addWord(arg);
				stack.push(temp);
			}
		}
		return true;
	}

	/**
	 * 一个单词是否结束
	 * 
	 * @param word
	 * @param ch
	 * @return
	 */
	private static boolean isSplitChar(StringBuffer word, char ch) {
		// Returns false only when both ch and the first character of the current word are ASCII
		// letters or digits. So "ab1" stays one word, while "(", ",", "." and non-ASCII characters
		// each stand alone; an empty word gives true.
		if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
				|| (ch >= '0' && ch <= '9')) {
			if (word.length() == 0) {
				return true;
			}
			char w = word.charAt(0);
			if ((w >= 'a' && w <= 'z') || (w >= 'A' && w <= 'Z')
					|| (w >= '0' && w <= '9')) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * 根据正则表达式查询字符串
	 * 
	 * @param pattern
	 * @param matcherStr
	 * @return
	 */
	private static String pattern(String pattern, String matcherStr) {
		// 正则要查找的分组
		int group = 0;
		// 定位组中的子串
		String subPattern = null;

		// 对pattern进行解析
		pattern = pattern.substring(("PATTERN".length() + 1), pattern.length() - 1);
		// Arguments are split on commas, so the regex cannot contain a comma. If the first
		// argument is an integer, it is the zero-based match number, followed by the regex and
		// optional start and end offsets; otherwise the regex comes first, followed by the
		// offsets.
		String[] splits = pattern.split(",");
		Integer arg0 = NumberUtil.parseInteger(splits[0].trim());
		if (arg0 != null) {
			group = arg0;
			pattern = splits[1];

			if (splits.length > 3) {
				// The offsets cut a substring from the regex text itself, and that substring
				// becomes a second regex applied to the match; for "0,ab[0-9]+,2" the second regex
				// is "[0-9]+".
				subPattern = pattern.substring(Integer.parseInt(splits[2]
						.trim()), Integer.parseInt(splits[3].trim()));
			} else if (splits.length > 2) {
				subPattern = pattern.substring(Integer.parseInt(splits[2]
						.trim()));
			}
		} else {
			Integer arg1 = null;
			Integer arg2 = null;
			if (splits.length > 1)
				arg1 = NumberUtil.parseInteger(splits[1].trim());
			if (splits.length > 2)
				arg2 = NumberUtil.parseInteger(splits[2].trim());

			if (arg1 != null) {
				pattern = splits[0];
				if (arg2 != null) {
					subPattern = pattern.substring(arg1, arg2);
				} else if (arg1 != null) {
					subPattern = pattern.substring(arg1);
				}
			}
		}

		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(matcherStr);
		String match;
		// find runs group + 1 times, so group 1 with "[0-9]+" on "a1b22" stops at the second
		// match, "22"; fewer matches give null.
		while (group >= 0) {
			if (m.find()) {
				group--;
			} else {
				return null;
			}
		}
		match = m.group();

		if (subPattern == null) {
			return match;
		} else {
			p = Pattern.compile(subPattern);
			m = p.matcher(match);
			if (m.find()) {
				return m.group();
			} else {
				return null;
			}
		}
	}

	/**
	 * 执行sql语句
	 * 
	 * @param select
	 * @param matcherStr
	 * @return
	 */
	private static String select(String select, String matcherStr) {
		select = select.substring(("SELECT".length() + 1), select.length() - 1);
		int index = 0;
		int count = 0;
		// Counts the "?" placeholders; every placeholder is bound to the same matcherStr.
		while ((index = select.indexOf("?", index + 1)) != -1) {
			count++;
		}

		Object[] args = new Object[count];
		for (int i = 0; i < count; i++) {
			args[i] = matcherStr;
		}
		// The first value that the first row's map yields is cast to String; an empty result gives
		// null and aborts the parse.
		List<Map> list = sqlDao.qryBySQLText(select, args);
		if (list.size() == 0) {
			return null;
		} else {
			// 只取第一列的值
			return (String) list.get(0).values().iterator().next();
		}
	}

	/**
	 * 字符替换
	 * 
	 * @param replace
	 * @param matcherStr
	 * @return
	 */
	private static String replace(String replace, String matcherStr) {
		// 对pattern进行解析
		replace = replace.substring(("REPLACE".length() + 1), replace.length() - 1);
		String[] splits = replace.split(",");
		if (splits.length < 2) {
			return null;
		}
		// Only the first match is replaced, and both arguments use regex syntax; "REPLACE(a,b)"
		// turns "aa" into "ba".
		return matcherStr.replaceFirst(splits[0], splits[1]);
	}

	/**
	 * 周期获取
	 * 
	 * @param matcherStr
	 * @return
	 */
	public static String period(String period, String matcherStr) {
		// Removes each slash followed by lowercase letters, so "x/n" reads as "x".
		matcherStr = matcherStr.replaceAll("/[a-z]{1,}", "");
		// Keywords are checked in the order year, month, week, day, and the first hit wins; text
		// without any of them gives "o". The period argument is not read.
		if (matcherStr.indexOf("每年") != -1) {
			return "y";
		}
		if (matcherStr.indexOf("每月") != -1) {
			return "m";
		}
		if (matcherStr.indexOf("每周") != -1
				|| matcherStr.indexOf("每星期") != -1) {
			return "w";
		}
		if (matcherStr.indexOf("每天") != -1 || matcherStr.indexOf("每日") != -1) {
			return "d";
		}

		return "o";
	}

	/**
	 * 时间获取
	 * 
	 * @param matcherStr
	 * @return
	 */
	public static String datetime(String datetime, String matcherStr) {
		// Like period, except that the removed tags may contain spaces; the parsed Calendar is
		// formatted as twelve digits, from year to minute.
		matcherStr = matcherStr.replaceAll("/[a-z ]{1,}", "");
		Calendar calendar = DateTimeParse.parse(matcherStr);
		if (calendar == null) {
			return null;
		} else {
			return formatY.format(calendar.getTime());
		}
	}

	/**
	 * 返回生成的命令
	 * 
	 * @param generateCommand
	 * @param message
	 * @return
	 */
	public static String generateCommand(String generateCommand,
			InstanceMessage message) {
		generateCommand = generateCommand.substring(("GENERATECOMMAND".length() + 1),
				generateCommand.length() - 1);

		// 以前的消息已经成功执行过，就不在需要生成了。 其引来源，不是直接的另一个命令，就是中文分词再产生另一个命令
		if (message == null) {
			// A null last message aborts the parse.
			return null;
		}

		// substring never returns null, so only the empty case matters: "GENERATECOMMAND()"
		// replays the previous message as its command id, a space and its text.
		if (generateCommand == null || generateCommand.length() == 0) {
			// 上次返回的也是分词返回的
			return message.getCommandId() + " " + message.getText();
		} else {
			// Otherwise the arguments are command ids. The operator expands to nothing if the last
			// message's id is among them and to null if not; a non-numeric id throws
			// NumberFormatException, which parse catches.
			String[] args = generateCommand.split(",");
			for (int i = 0; i < args.length; i++) {
				// 不同时是
				if (Integer.parseInt(args[i]) == message.getCommandId()) {
					// 相同或上次指令为是
					return "";
				}
			}
		}
		return null;
	}

	/**
	 * 返回生成的命令
	 * 
	 * @param generateCommand
	 * @param message
	 * @return
	 */
	public static String contactEmail(String generateCommand,
			InstanceMessage message) {
		// The argument is ignored, and the contact is wrapped in single quotes, so x becomes 'x'.
		// A null message throws here and parse then returns null.
		return "'" + message.getContact() + "'";
	}

	/**
	 * 调用一个方法
	 * 
	 * @param classMethod
	 * @param matcherStr
	 * @return
	 */
	public static String function(String classMethod, String matcherStr) {
		try {
			classMethod = classMethod
					.substring(("FUNCTION".length() + 1), classMethod.length() - 1);
			// Text after the last dot is the method name and everything before it the class name,
			// so the target must be a public method taking one String; the Class object passed to
			// invoke is ignored for a static method.
			int index = classMethod.lastIndexOf(".");
			String className = classMethod.substring(0, index);
			String methodName = classMethod.substring(index + 1);

			Class clz = Class.forName(className);
			Method method = clz.getMethod(methodName, String.class);

			Object obj = method.invoke(clz, matcherStr);
			if (obj == null) {
				return null;
			} else {
				// A String is used directly, a non-empty List yields matcherStr itself rather than
				// its elements, an empty List yields null, and any other object yields its
				// toString.
				if (obj instanceof String) {
					return (String) obj;
				} else if (obj instanceof List) {
					List list = (List) obj;
					if (list.size() == 0) {
						return null;
					} else {
						return matcherStr;
					}
				} else {
					return obj.toString();
				}
			}
		} catch (Exception ex) {
			// Reflection failures are printed and turned into null, which aborts the parse.
			ex.printStackTrace();
			return null;
		}
	}

	public static void main(String[] args) {

		String content = "华谊兄弟";

		String segment = WordSegment.segment(content);
		CommandPattern command = new CommandPattern();
		command
				.setCommand("stock list FUNCTION(net.sf.meltalor.service.tool.impl.process.stock.StockInfoQuery.qryStockCodeFromWeb)");
		command
				.setRegexp("((6|0|3)\\d{5})|([\\u4e00-\\u9fa5]{3,6})|((sh|sz)\\d{6})");
		command.setNeedSegment(0);

		System.out.println(parse(command, content, segment,
				null, null));

	}
}
