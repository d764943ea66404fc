/*
 * Keeps a money ledger for each contact through named SQL statements. handle reads the second
 * space-separated word and sends save and spend to add, while balance, list and reset go to their
 * own methods; each of these replies through the callback. The DAO is looked up from Spring once,
 * when the class loads, and all instances share it. An unrecognised word returns without calling
 * the callback, and a message of a single word fails on codes[1].
 */
package net.sf.meltalor.service.tool.impl.process;

import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class CostHandle implements RequestHandle {
	protected static Logger logger=Logger.getLogger(CostHandle.class);
	private static TiSqlDao sqlDao=(TiSqlDao)SpringInstance.getBean("sqlDao");
	private static String SPACE="                  　　";
	private static String SPACE2="             ";
	public CostHandle() {		
		
	}
	

	public void handle(InstanceMessage msg, ResponseCallback callback) {
		String text = msg.getText();
		String[] codes = text.split(" {1,}");
		String flag = codes[1];
		if (flag.equals("balance")) {
			// 查询余额
			balance(msg,callback);
		} else if (flag.equals("save") || flag.equals("spend")) {
			// 存金额
			add(msg,callback);
		} 
		else if(flag.equals("list")){
			//查询最近的记录
			list(msg,callback);
		}
		else if(flag.equals("reset")){
			//重置消费记录
			reset(msg,callback);
		}
	}
	
	private void add(InstanceMessage msg,ResponseCallback callback){
		
		String text = msg.getText();
		String[] codes = text.split(" {1,}");
		boolean isSpend = false;
		double money = 0.00;
		List<InstanceMessage> message=null;
		String description=null;
		if (codes[1].equals("spend")) {
			isSpend = true;
		} else if (codes[1].equals("save")) {
			isSpend = false;
		}
		money = Double.parseDouble(codes[2]);
		
		// A positive spend is stored negated, and everything from the fourth word on becomes the
		// note, with its spaces kept by the split limit; "... spend 12.5 lunch out" stores -12.5
		// with the note "lunch out".
		if (isSpend && money > 0.0) {
			// 支出金额记为负数
			money *= -1;	
			description="支出";
			if(codes.length>=4){
				description=text.split(" {1,}",4)[3];
			}
			message = add(money,description,msg);
		}
		else if(isSpend&&money<=0){
			//支出为负数或0的,系统自行备注
			description="存钱/取消";
			if(codes.length==4){
				description=codes[3];
			}
			// A spend of zero or less is negated too, so spend -20 stores +20; here only a message
			// of exactly four words supplies its own note.
			money *= -1;
			message=add(money,description,msg);
		}
		else if(!isSpend){
			description="存钱/取消";
			message=add(money,description, msg);
		}
		callback.success(message);
	}
	
	private void balance(InstanceMessage msg,ResponseCallback callback){
		List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
		InstanceMessage message=(InstanceMessage)msg.clone();
		String contact=msg.getContact();
		
		List<Balance> balances=sqlDao.qryBySQLName("QRY_BALANCE", new Object[]{contact}, Balance.class);
		// The reply carries the text of the last row returned; with no rows, the clone keeps the
		// original text.
		for(Balance balance:balances){
			message.setText(balance.toString());
		}
		messages.add(message);
		callback.success(messages);
	}
	private void list(InstanceMessage msg,ResponseCallback callback){
		String text = msg.getText();
		String[] codes = text.split(" {1,}");
		int count=1;
		if(codes.length>2){
			count=Integer.parseInt(codes[2]);
		}
		List<InstanceMessage> message=getCost(msg, count);
		callback.success(message);		
	}
	
	private List<InstanceMessage> getCost(InstanceMessage msg,int count){
		List<InstanceMessage> ret=new ArrayList<InstanceMessage>();
		String contact=msg.getContact();
		// The count is capped at 10 but has no lower bound. The incoming message itself, not a
		// clone, is rewritten into a header plus one CRLF line per cost.
		count=count>10?10:count;
		msg.setText("");
		List<Cost> costs=sqlDao.qryBySQLName("QRY_COST_BY_NUM",  new Object[]{contact,count}, Cost.class);
		msg.setText("日期"+SPACE+"金额"+SPACE2+"说明");
		for(Cost cost:costs){
			msg.setText(msg.getText()+"\r\n"+cost);
		}
		ret.add(msg);
		return ret;
	}
	
	private List<InstanceMessage> add(double money,String description,InstanceMessage msg) {
		String contact=msg.getContact();
		List<InstanceMessage> ret=new ArrayList<InstanceMessage>();
		InstanceMessage message=(InstanceMessage)msg.clone();
		// The row count returned by the update is echoed in the reply.
		int i=sqlDao.updateBySQLName("ADD_COST", new Object[]{contact,money,description});
		message.setText(i+" 条纪录添加成功。");
		ret.add(message);
		return ret;
	}
	
	private void reset(InstanceMessage msg,ResponseCallback callback){
		String contact=msg.getContact();
		List<InstanceMessage> ret=new ArrayList<InstanceMessage>();
		InstanceMessage message=(InstanceMessage)msg.clone();
		message.setText("");
		// Removes every entry for the contact and reports how many rows were deleted.
		int  i=sqlDao.updateBySQLName("DEL_COST", new Object[]{contact});
		message.setText(i+" 条纪录成功删除。");
		ret.add(message);
		callback.success(ret);
	}
}
