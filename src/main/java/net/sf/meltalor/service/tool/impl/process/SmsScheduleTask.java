/*
 * Sends scheduled group messages: each row holds recipient numbers, a body and a sender. sendTask
 * marks all pending rows as sending, then for each row sends every number through a new thread
 * pool and deletes the row once the pool finishes. Sends skip the permission check, so only
 * recipients matching the UNICOM pattern can succeed, and SmsHandle logs every attempt. The DAO
 * and pool sizes are set through setters before sendTask runs.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.meltalor.util.db.TiSqlDao;

import java.sql.Clob;

import org.apache.log4j.Logger;

public class SmsScheduleTask {

	protected static Logger logger = Logger.getLogger(SmsScheduleTask.class);
	
	private TiSqlDao sqlDao;
	
	private int corePoolSize = 2;

	private int maximumPoolSize = 2;

	public void setSqlDao(TiSqlDao sqlDao) {
		this.sqlDao = sqlDao;
	}

	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}
	
	public void sendTask(){
		logger.info("start = "+System.currentTimeMillis());
		
		// Rows with status argument 0 are read once; rows added during the run wait for the next
		// call.
		List<Map> list = sqlDao.qryBySQLName("QRY_ALL_SMS_SCHEDULE", new Object[] { 0 });
		
		// Every fetched row is marked before any is sent, so the whole batch stays flagged while
		// earlier rows run.
		for(int i=0;i<list.size();i++){
			Map map = list.get(i);
			long scheduleId = Long.parseLong(map.get("SCHEDULEID").toString());
			//更改短信任务状态为“正在发送”
			sqlDao.updateBySQLName("MOD_SMS_SENDING",new Object[]{scheduleId});
		}
		
		for(int i=0;i<list.size();i++){
			try {
				Map map = list.get(i);
				long scheduleId = Long.parseLong(map.get("SCHEDULEID").toString());
				String calleds = (String) map.get("CALLEDS");
				String content = (String)map.get("CONTENT");
				String contactEmail = (String)map.get("CONTACTEMAIL");
				// Strips optional brackets and splits on commas or newlines:
				// "[13812345678,13912345678\r\n13712345678]" gives three numbers.
				if(calleds.startsWith("[")) calleds = calleds.substring(1);
				if(calleds.endsWith("]")) calleds = calleds.substring(0,calleds.length()-1);
				calleds = calleds.replaceAll("\r\n", "\n");
				String[] mobiles = calleds.split(",|\n");
				logger.info("start1 = "+System.currentTimeMillis());
				// Blocks until every number in the row has been tried; the row is deleted only
				// after that, and an exception before deletion leaves it marked as sending.
				new SendBatchSms().sendSmsItems(mobiles, content, contactEmail);
				//删除已经发送的短信群发信息
				sqlDao.updateBySQLName("DEL_SMS_SCHEDULE", new Object[]{scheduleId});
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		logger.info("end = "+System.currentTimeMillis());
	}
	
	/**
	 * Reads the character stream in 10-character chunks; logs and returns null if reading fails.
	 */
	public static String Clob2String(Clob clob){    
        String content = null;    
        
        StringBuffer stringBuf = new StringBuffer();    
        try {    
            int length = 0;
            java.io.Reader inStream = clob.getCharacterStream();    
            char[] buffer = new char[10];      
            while((length = inStream.read(buffer)) !=-1){    
                for(int i=0;i<length;i++){  
                	stringBuf.append(buffer[i]);   
                }  
            }   
          
            inStream.close();    
            content = stringBuf.toString();   
         }    
         catch(Exception ex)    
           {    
        	 logger.error(ex);   
           }    
        return content;    
      }    
	
	/**
	 * Created per row: numbers are queued, handed to a new pool, and the caller waits until the
	 * pool terminates.
	 */
	class SendBatchSms {

		private LinkedList<SmsItem> queue = new LinkedList<SmsItem>();

		private SmsHandle smsHandle = new SmsHandle();

		/**
		 * Monitor guarding isCompleted; wait and notifyAll both synchronize on it.
		 */
		private Object waitingCompleted = new Object();

		// 线程池已终止
		private boolean isCompleted = false;

		public void sendSmsItems(String[] mobiles, String content,
				String contactEmail) {

			// Blank entries from doubled separators are skipped; caller is left empty.
			for (String mobile : mobiles) {
				mobile = mobile.trim();
				if (mobile.length() == 0)
					continue;
				queue.offer(new SmsItem(mobile, content, "", contactEmail));
			}
			handleQueue();

		}

		/**
		 * terminated() calls completed() to end the wait. The loop handles the pool ending before
		 * wait starts and spurious wakeups, and an interrupt ends the wait with only a log entry.
		 */
		private void handleQueue() {
			ThreadPoolExecutor executor = new BatchSmsThreadPoolExecutor(
					corePoolSize, maximumPoolSize, 10000,
					TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
					this);

			SmsItem smsItem;
			while ((smsItem = queue.poll()) != null) {
				executor.execute(new SendSmsThread(smsHandle, smsItem, executor));
			}
			// shutdown lets queued tasks finish, and terminated follows the last one, so it must
			// come after every execute.
			executor.shutdown();

			synchronized (waitingCompleted) {
				try {
					while (!isCompleted) {
						waitingCompleted.wait();
					}
				} catch (InterruptedException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}

		public void completed() {
			synchronized (waitingCompleted) {
				isCompleted = true;
				waitingCompleted.notifyAll();
			}
		}
	}

	/**
	 * Connects pool termination to the thread waiting in handleQueue.
	 */
	class BatchSmsThreadPoolExecutor extends ThreadPoolExecutor {

		private SendBatchSms sendBatchSms;

		public BatchSmsThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
				TimeUnit unit, BlockingQueue<Runnable> workQueue,
				SendBatchSms sendBatchSms) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
			this.sendBatchSms = sendBatchSms;
		}

		protected void terminated() {
			sendBatchSms.completed();
		}
	}

	class SmsItem {

		private String called;

		private String caller;

		private String content;

		private String contactEmail;

		/**
		 * Arguments run called, content, caller, contactEmail, not in field order.
		 */
		public SmsItem(String called, String content, String caller,
				String contactEmail) {
			this.called = called;
			this.caller = caller;
			this.content = content;
			this.contactEmail = contactEmail;
		}

		public String getCalled() {
			return called;
		}

		public void setCalled(String called) {
			this.called = called;
		}

		public String getCaller() {
			return caller;
		}

		public void setCaller(String caller) {
			this.caller = caller;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getContactEmail() {
			return contactEmail;
		}

		public void setContactEmail(String contactEmail) {
			this.contactEmail = contactEmail;
		}

	}

	class SendSmsThread implements Runnable {

		private SmsItem smsItem;

		private ThreadPoolExecutor executor;

		private SmsHandle smsHandle;

		public SendSmsThread(SmsHandle smsHandle, SmsItem smsItem, ThreadPoolExecutor executor) {
			this.smsHandle = smsHandle;
			this.smsItem = smsItem;
			this.executor = executor;
		}

		/**
		 * isNeedCheck is false, so no quota or balance check runs; any Throwable is logged and
		 * kept inside the task.
		 */
		public void run() {
			try {
				smsHandle.sendSms(smsItem.getCalled(), smsItem.getContent(),
						smsItem.getCaller(), smsItem.getContactEmail(), false);
			} catch (Throwable ex) {
				logger.error(ex, ex);
			}
		}
	}
}
