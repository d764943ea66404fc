/*
 * Delivers due timers. Rows are fetched from QRY_TIMERNOTIFY once, then the code makes SEND_TIMES
 * passes over that same list, pushing a red instant message for each timer onto the response queue
 * on every pass. Mail for mail timers and the database advance of each timer happen only on the
 * first pass, so later passes just repeat the chat notice. A failure on one timer is logged and
 * the others continue. Both setters must be called before notifyTask.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.util.List;

import net.sf.meltalor.util.SenderMail;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.impl.Queue;

import org.apache.log4j.Logger;

public class TimerNotifyTask
{
	protected static Logger logger=Logger.getLogger(TimerNotifyTask.class);
	/**
	 * How many times each notice is pushed per run.
	 */
	private static final int SEND_TIMES=2;
	private TiSqlDao sqlDao;

	/**
	 * One sender object shared by all timers; sendEmail overwrites its fields for each one.
	 */
	private SenderMail senderMail;

	public void setSqlDao(TiSqlDao sqlDao)
	{
		this.sqlDao = sqlDao;
	}

	

	public void setSenderMail(SenderMail senderMail)
	{
		this.senderMail = senderMail;
	}



	public void notifyTask()
	{
		List<TimerData> list = sqlDao.qryBySQLName("QRY_TIMERNOTIFY",
				new Object[]
				{}, TimerData.class);
		
		for (int times=0;times<SEND_TIMES;times++){
			for (int i = 0; i < list.size(); i++)
			{
				try
				{
					TimerData timerData = list.get(i);
					String content ;
					if (timerData.getEmail() != null)
					{
						content ="定时邮件已发送:\r\n"+ timerData.getContent();
						// Mail goes out only on the first pass, so it is sent once even though the
						// chat notice repeats.
						if (times == 0) sendEmail(timerData);
					} else {
						content ="提醒:\r\n"+ timerData.getContent();
					}
					InstanceMessage msg = new InstanceMessage(
							timerData.getRobotEmail(), timerData.getContactEmail(), content);
					msg.setColor(0xff0000);
					msg.setRequest(false);
					Queue.pushResponse(msg);
					if (times==0){
						// The advance happens once; later passes reuse the list already loaded.
						updateTimer(timerData);
					}
				}
				catch (Throwable t)
				{
					logger.error(t.getMessage(), t);
				}
			}
			try
			{
				// The sleep also follows the last pass, so each run lasts at least 60 seconds.
				Thread.sleep(30000);
			
			}
			catch (InterruptedException e)
			{
				logger.error(e, e);
			}
		}

	}

	private void updateTimer(TimerData timerData)
	{
		String period = timerData.getPeriod();
		Integer timerId=timerData.getTimerId();
		// Mail timers always use MOD_O_TIMER whatever their period. Other timers pick the MOD
		// statement matching their period, and unknown periods fall back to MOD_O_TIMER.
		if(timerData.getEmail()!=null){
			sqlDao.updateBySQLName("MOD_O_TIMER", new Object[]
			{timerId});
		}else if ("d".equals(period))
		{
			sqlDao.updateBySQLName("MOD_D_TIMER", new Object[]
			{timerId});
		}
		else if ("w".equals(period))
		{
			sqlDao.updateBySQLName("MOD_W_TIMER", new Object[]
			{timerId});
		}
		else if ("m".equals(period))
		{
			sqlDao.updateBySQLName("MOD_M_TIMER", new Object[]
			{timerId});
		}
		else 
		{
			sqlDao.updateBySQLName("MOD_O_TIMER", new Object[]
			{timerId});
		}

	}
	private void sendEmail(TimerData timerData)
	{
		String content = timerData.getContent();
		int index = -1;
		// Reset first, because the shared sender would otherwise keep the previous timer's
		// subject.
		senderMail.setSubject("");
		// Content "[Subject]body" yields subject "Subject" and body "body". With "[" but no "]",
		// index stays -1, substring(0) keeps the whole content, and the subject stays empty.
		if (content.startsWith("["))
		{
			index = content.indexOf("]");
			if (index != -1)
			{
				senderMail.setSubject(content.substring(1, index));
			}
			content = content.substring(index + 1);
		}
		// The sender address is the contact who set the timer.
		senderMail.setFrom(timerData.getContactEmail());
		senderMail.setContent(content);
		// Recipients are split on comma, semicolon or space.
		senderMail.setTo(timerData.getEmail().split(",|;| "));
		senderMail.sendMail();
	}
}
