/*
 * Handles a timer chat command whose second space-separated word is list, del or add, and answers
 * through the callback with the same message object, its text rewritten. For add, the code parses
 * a time, an optional period and an optional mail list from the text, moves a repeating time
 * forward past now, and stores it with ADD_TIMER. The list and del actions run QRY_TIMER and
 * DEL_TIMER with the sender's contact as a parameter. User errors surface as
 * IllegalArgumentException carrying a reply text, so callback.success is reached only when the
 * action succeeds.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

public class TimerHandle implements RequestHandle
{

	/**
	 * The DAO is looked up from the Spring context each time a handler instance is built; it is
	 * not injected.
	 */
	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance; this 12-digit
	 * form is used both to pad short user input and to parse it.
	 */
	private static ThreadLocal<SimpleDateFormat> formatY = ThreadLocal.withInitial(() -> new SimpleDateFormat(
			"yyyyMMddHHmm"));

	/**
	 * Display form used only by the list output.
	 */
	private static ThreadLocal<SimpleDateFormat> format2 = ThreadLocal.withInitial(() -> new SimpleDateFormat(
			"yy年MM月dd日HH时mm分"));

	private static final String LIST = "list";
	private static final String DEL = "del";
	private static final String ADD = "add";

	/**
	 * Period codes a user may give: once, daily, weekly and monthly. "o" is the default that
	 * addTimer sets first.
	 */
	private static final String[] PERIODS =
	{ "o", "d", "w", "m" };
	/**
	 * Matches one or more comma-joined addresses, each being non-blank text with an @ and a later
	 * dot. An "email:" prefix also passes, because \S covers the colon.
	 */
	private static final Pattern EMAIL_PATTERN=Pattern.compile("(\\S+@\\S+\\.\\S+,?)+");
	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback)
			throws ParseException
	{
		// commands[0] is the word that routed the message here, and commands[1] selects the
		// action.
		String[] commands = msg.getText().split(" ");
		if (commands.length < 2)
		{
			throw new IllegalArgumentException();
		}

		InstanceMessage message = null;
		if (LIST.equalsIgnoreCase(commands[1]))
		{
			message = qryTimer(msg);
		}
		else if (DEL.equalsIgnoreCase(commands[1]))
		{
			message = delTimer(msg);
		}
		else if (ADD.equalsIgnoreCase(commands[1]))
		{
			message = addTimer(msg);
		}
		else
		{
			throw new IllegalArgumentException("您输入的参数不正确");
		}
		callback.success(message);
	}

	private InstanceMessage addTimer(InstanceMessage msg) throws ParseException
	{
		/**
		 * 格式: 时间 [周期] [邮件地址] 内容
		 * 时间: 4到12位的yyyyMMddHHmm, 缺少的前几位取当前时间
		 * 周期: d(天),w(周),m(月),o(一次)
		 * 定时邮件: 附带邮件地址(多个间用逗号间隔)
		 */
		String command = msg.getText();
		int index = -1;
		int count = 0;

		// These two cuts drop the command word and "add", so the remaining text starts at the time
		// token. A text of only two words throws.
		index = command.indexOf(" ");
		command = command.substring(index + 1);

		index = command.indexOf(" ");
		if (index == -1)
		{
			throw new IllegalArgumentException();
		}
		command = command.substring(index + 1);

		TimerData timerData = new TimerData();
		timerData.setContactEmail(msg.getContact());
		timerData.setRobotEmail(msg.getRobot());
		timerData.setPeriod("o");
		
		
		// Captured once, so padding a short time uses a single instant.
		String currentTime=formatY.get().format(new Date());
		String arg = null;
		// At most four leading tokens are examined: the time first, then period and mail in either
		// order. The first token that is neither ends parsing, and everything from that token on,
		// spaces included, becomes the content. When no space is left, the whole remaining text is
		// the content.
		for (; count < 4; count++)
		{
			index = command.indexOf(" ");
			if (index == -1)
			{
				timerData.setContent(command);
				break;
			}
			arg = command.substring(0, index);
			if (count == 0)
			{// 时间
				if (arg.length() > 12 || arg.length() < 4)
				{
					throw new IllegalArgumentException("您输入的日期格式不正确");
				}
				// Missing leading digits come from now. For example, "1830" keeps the first 8
				// characters of currentTime (today's yyyyMMdd) and appends 1830, giving today at
				// 18:30; "061830" would keep only yyyyMM.
				arg=currentTime.substring(0, 12-arg.length())+arg;
				timerData.setNotifyTime(new Timestamp(formatY.get().parse(arg)
						.getTime()));
			}
			else if (arg.length() == 1 && Arrays.asList(PERIODS).contains(arg.toLowerCase()))
			{// 周期
				// Stores the lowercase code from PERIODS, so "D" is saved as "d".
				for (String period : PERIODS)
				{
					if (period.equalsIgnoreCase(arg))
					{
						timerData.setPeriod(period);
					}
				}
			}
			else if (EMAIL_PATTERN.matcher(arg).matches())
			{
				// 定时邮件
				timerData.setEmail(arg.replaceFirst("^(?i)email:", ""));
			}
			else
			{// 定时提醒
				timerData.setContent(command);
				break;
			}
			command = command.substring(index + 1);
		}
		// Rolls a repeating time forward, then inserts the row.
		this.addTimer(timerData);
		msg.setText("您的设置已成功");
		msg.setSingle(true);
		return msg;
	}

	private InstanceMessage qryTimer(InstanceMessage msg)
	{
		List<TimerData> list = sqlDao.qryBySQLName("QRY_TIMER",
				new Object[]
				{ msg.getContact() }, TimerData.class);
		StringBuffer text = new StringBuffer("");
		for (TimerData data : list)
		{
			// Each entry reads "id.[time] 'label'", followed by the content, cut to its first 10
			// characters plus "..." when longer.
			text.append(data.getTimerId()+".["
					+ format2.get().format(data.getNotifyTime().getTime()) + "] ");
			text.append("'");
			// A mail timer gets the mail label whatever its period. An unknown period leaves the
			// quotes empty.
			if(data.getEmail()!=null){
				text.append("定时邮件");
			}else if ("o".equals(data.getPeriod()))
			{
				text.append("仅提醒一次");
			}
			else if ("d".equals(data.getPeriod()))
			{
				text.append("每日提醒");
			}
			else if ("w".equals(data.getPeriod()))
			{
				text.append("每周提醒");
			}
			else if ("m".equals(data.getPeriod()))
			{
				text.append("每月提醒");
			}
			text.append("'\r\n");
			if (data.getContent().length() > 10)
			{
				text.append(data.getContent().substring(0, 10)+"...");
			} else {
				text.append(data.getContent());
			}
			text.append("\r\n");
		}
		// Checked after the loop, so an empty result reaches the user as an error text rather than
		// as an empty reply.
		if (list.size() == 0)
		{
			throw new IllegalArgumentException("您还未设置提醒!");
		}
		msg.setText(text.toString());
		return msg;
	}

	private InstanceMessage delTimer(InstanceMessage msg)
	{
		// The third word is the id shown by list. If it is missing or not numeric, the call fails
		// with ArrayIndexOutOfBoundsException or NumberFormatException before the database is
		// touched.
		String[] commands = msg.getText().split(" ");
		int count = sqlDao.updateBySQLName("DEL_TIMER",
				new Object[]
				{ msg.getContact(),
						Integer.parseInt(commands[2]) });
		// Zero affected rows is reported to the user as a wrong id.
		if (count == 0)
		{
			throw new IllegalArgumentException("您输入的编号不正确,请使用list查看编号");
		}
		msg.setText("编号为" + commands[2] + "的提醒设置已经被删除!");
		return msg;
	}

	/**
	 * Advances a copy of the notify time by one period step at a time until it is no longer before
	 * now. For example, a daily timer for 08:00 entered at 09:00 gets a next time of tomorrow at
	 * 08:00. Period "o", or any unknown code, breaks at once and keeps a time that may be past.
	 * Both the original notify time and the computed next time are stored.
	 */
	private void addTimer(TimerData timerData)
	{
		Calendar calendar = Calendar.getInstance();
		Calendar temp = Calendar.getInstance();
		temp.setTimeInMillis(timerData.getNotifyTime().getTime());
		// compareTo > 0 means now is later than temp; an equal time stops the loop.
		while (calendar.compareTo(temp) > 0)
		{
			if ("d".equals(timerData.getPeriod()))
			{
				temp.add(Calendar.DAY_OF_MONTH, 1);
			}
			else if ("w".equals(timerData.getPeriod()))
			{
				temp.add(Calendar.WEEK_OF_YEAR, 1);
			}
			else if ("m".equals(timerData.getPeriod()))
			{
				temp.add(Calendar.MONTH, 1);
			} else {
				break;
			}

		}

		timerData.setNextNotifyTime(new Timestamp(temp.getTimeInMillis()));

		sqlDao.updateBySQLName("ADD_TIMER", new Object[]
		{ timerData.getContactEmail(), timerData.getRobotEmail(),
				timerData.getNotifyTime(), timerData.getNextNotifyTime(),
				timerData.getPeriod(), timerData.getContent(),timerData.getEmail() });
	}

}
