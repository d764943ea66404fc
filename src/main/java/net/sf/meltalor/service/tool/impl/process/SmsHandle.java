/*
 * Handles text-message chat commands. A bare command returns help and a web link, "set" stores the
 * sender's mobile number or signature, and anything else is parsed into recipients and a body,
 * checked against quota and balance, sent to an HTTP gateway and logged. handle splits the text on
 * single spaces, picks a branch and passes the branch's reply to the callback. A second reply then
 * reports the sender's points and balance. Sending runs from the list overload to the
 * per-recipient overload to the overload with a check flag, and the public overloads can also be
 * called with the check off.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

public class SmsHandle extends AbstractRequestHandle {

	/**
	 * Carrier of a recipient: sendSms sets UNICOM when UNICOM_PHONE_REG matches and MOBILE
	 * otherwise; the name is passed to the privilege and period queries and the log.
	 */
	private enum Provider {
		UNICOM, MOBILE, TELCOM
	};

	protected static Logger logger = Logger.getLogger(SmsHandle.class);

	/**
	 * MOBILE is replaced with the recipient number via replaceAll; SMS_FAILURE also holds REASON,
	 * which the IOException path replaces with an empty string.
	 */
	private final static String SMS_SUCCESS = "您给 MOBILE 的短信已经发送成功";

	private final static String SMS_FAILURE = "您给 MOBILE 的短信已经发送失败REASON";

	private final static String SMS_NO_RECEIVER = "您没有输入接收方的手机号(手机号   短信内容)";

	private final static String SMS_NO_CONTENT = "您没有输入短信内容(手机号   短信内容)";

	/**
	 * Gateway attempts per recipient, with a 200 ms pause after each failure; the last failure is
	 * rethrown.
	 */
	private final static int RETRY_TIME = 5;

	/**
	 * The default accepts 11 digits starting with 1 then 3, 5 or 8; used for full matches on
	 * tokens and, in getTelByMobileReg, to cut a number off text that follows it directly.
	 */
	private final Pattern MOBILE_REG = Pattern.compile(getProperty(
			"MOBILE_PHONE", "1[358]\\d{9}"));

	private Pattern UNICOM_PHONE_REG = Pattern.compile(getProperty(
			"UNICOM_PHONE", null));

	/**
	 * Synchronized, so one instance handles one command at a time. "sms" alone splits to length 1,
	 * "sms set 13812345678" to length 3 with "set" second, and every other shape, including "sms
	 * set a b", is sent as a message.
	 */
	@Override
	public synchronized void handle(InstanceMessage msg,
			ResponseCallback callback) {
		InstanceMessage message = null;

		String content[] = msg.getText().split(" ");

		if (content.length == 1) {
			// Help and smsWeb each get their own clone, so neither changes the original message.
			helpHandle.sendHelp((InstanceMessage) msg.clone(), callback);
			message = smsWeb((InstanceMessage) msg.clone());
		} else if (content.length == 3 && "set".equals(content[1])) {
			message = smsSet(msg, content);

		} else {
			// An IllegalArgumentException for a missing recipient or body leaves handle here, so
			// neither callback below is reached.
			message = sendSms(msg);
		}
		// message is null when smsWeb finds no SMS_LINK, and it is still passed on.
		callback.success(message);

		callback.success(getPointsAndAmount(msg));
	}

	/**
	 * Returns null when SMS_LINK is unset or blank, otherwise the link with ACCOUNT replaced by
	 * the sender's contact, typed as an activity message.
	 */
	private InstanceMessage smsWeb(InstanceMessage msg) {
		String link = getProperty("SMS_LINK", null);
		if (link == null)
			return null;
		link = link.trim();
		if (link.length() == 0)
			return null;
		link = link.replace("ACCOUNT", msg.getContact());
		msg.setText(link);
		msg.setInnerType(InstanceMessage.INNERTYPE_ACTIVITY);
		return msg;
	}

	/**
	 * A third token matching MOBILE_REG is stored as the sender's number, anything else as the
	 * signature; each tries an update and inserts only when zero rows changed, so repeating set
	 * overwrites.
	 */
	private InstanceMessage smsSet(InstanceMessage msg, String content[]) {

		String ret = "";

		if (MOBILE_REG.matcher(content[2]).matches()) {
			int count = sqlDao.updateBySQLName("UPDATE_CONTACT_MOBILE",
					new Object[] { content[2], msg.getContact() });
			if (count == 0) {
				sqlDao.updateBySQLName("ADD_CONTACT_MOBILE", new Object[] {
						msg.getContact(), content[2] });
			}
			ret = "您成功设置手机号码";
		} else {
			int count = sqlDao.updateBySQLName("UPDATE_CONTACT_NAME",
					new Object[] { content[2], msg.getContact() });
			if (count == 0) {
				sqlDao.updateBySQLName("ADD_CONTACT_NAME", new Object[] {
						msg.getContact(), content[2] });
			}
			ret = "您成功设置短信签名";
		}

		msg.setText(ret);

		return msg;
	}

	/**
	 * Skips the command word, then cuts each recipient token at the earliest of: end of a leading
	 * number, space, comma or semicolon. A token that is neither a number nor an address-book name
	 * ends parsing and starts the body. For "sms 13812345678,Tom hello" this gives the number,
	 * Tom's stored number and body "hello"; if "hello" were also a stored name the body would be
	 * empty and SMS_NO_CONTENT thrown.
	 */
	private InstanceMessage sendSms(InstanceMessage msg) {
		String content = msg.getText();

		List<String> calleds = new ArrayList<String>();

		ContactProfile callerProfile = getCaller(msg);
		String sms = "";
		int start = 0;
		int end = 0;
		// With no space, indexOf gives -1, so start is 0 and the whole text is parsed.
		start = content.indexOf(' ') + 1;

		List<Integer> list = new ArrayList<Integer>();
		do {
			list.clear();
			list.add(getTelByMobileReg(content, start));
			list.add(content.indexOf(' ', start));
			list.add(content.indexOf(',', start));
			list.add(content.indexOf(';', start));

			end = getMinNumber(list);

			if (end == -1) {
				end = content.length();
			}
			String arg = content.substring(start, end);

			if (arg.trim().length() > 0) {
				if (MOBILE_REG.matcher(arg).matches()) {
					calleds.add(arg);
				} else {
					String telnumber = getTelByName(msg.getContact(), arg);
					if (telnumber == null) {
						// start is not advanced, so the unresolved token becomes the first word of
						// the body.
						break;
					}
					calleds.add(telnumber);
				}
			} else {
				// Steps over one separator; without it start would equal end and the loop would
				// not advance.
				end++;
			}

			start = end;

		} while (start < content.length());
		sms = content.substring(start);
		if (calleds.size() == 0) {
			throw new IllegalArgumentException(SMS_NO_RECEIVER);
		}
		if (sms.length() == 0) {
			throw new IllegalArgumentException(SMS_NO_CONTENT);
		}
		String ret = sendSms(calleds, sms, callerProfile, msg.getContact());

		msg.setText(ret);
		return msg;
	}

	/**
	 * Removes -1 (not found) entries from the list in place and returns the smallest index left,
	 * or -1 if none.
	 */
	private int getMinNumber(List<Integer> list) {
		Iterator<Integer> i = list.iterator();
		while (i.hasNext()) {
			if (i.next() == -1)
				i.remove();
		}
		if (list.size() == 0)
			return -1;
		Collections.sort(list);
		return list.get(0);
	}

	/**
	 * Only a number starting exactly at start counts, and the index just past it is returned:
	 * "13812345678hi" at 0 gives 11. A match further on gives -1.
	 */
	private int getTelByMobileReg(String content, int start) {
		String temp = content.substring(start);
		Matcher matcher = MOBILE_REG.matcher(temp);
		if (!matcher.find())
			return -1;
		if (matcher.start() != 0)
			return -1;
		return start + matcher.end();
	}

	/**
	 * Returns TELNUMBER from the first address-book row for this sender and name, or null.
	 */
	private String getTelByName(String contactEmail, String name) {
		List list = sqlDao.qryBySQLName("QRY_TELNUMBER_BY_ADDRESSBOOK",
				new Object[] { contactEmail, name });

		if (list != null && list.size() != 0) {
			return ((Map) list.get(0)).get("TELNUMBER").toString();
		}
		return null;
	}

	/**
	 * 通过会话获取短信的发送方信息
	 */
	private ContactProfile getCaller(InstanceMessage msg) {
		List<ContactProfile> list = sqlDao.qryBySQLName(
				"QRY_CONTACT_PROFILE",
				new Object[] { msg.getContact() }, ContactProfile.class);

		if (list == null || list.size() == 0) {
			return null;

		} else {
			return list.get(0);
		}
	}

	/**
	 * Uses the profile's mobile and name, or empty strings when the profile or a field is null. It
	 * appends SMS_APPEND with NAME replaced to the body and sends to each recipient in order. The
	 * result is one line per recipient joined by CRLF, and sending errors come back as text, so
	 * one failed recipient does not stop the rest.
	 */
	public String sendSms(List<String> calleds, String sms,
			ContactProfile callerProfile, String contactEmail) {
		StringBuffer sb = new StringBuffer();

		String caller = callerProfile == null || callerProfile.getMobile() == null ? ""
				: callerProfile.getMobile();

		String callerName = callerProfile == null || callerProfile.getName() == null ? ""
				: callerProfile.getName();
		sms += getProperty("SMS_APPEND", "").replace("NAME", callerName);

		for (String called : calleds) {
			sb.append(sendSms(called, sms, caller, contactEmail));
			sb.append("\r\n");
		}

		return sb.toString();
	}

	public String sendSms(String called, String sms, String caller,
			String contactEmail) {

		return sendSms(called, sms, caller, contactEmail, true);
	}

	/**
	 * With isNeedCheck false, checkSms is skipped, type stays "C" and only UNICOM recipients can
	 * be sent. Each call writes one billSms row, then returns the success text or the failure
	 * reason.
	 */
	public String sendSms(String called, String sms, String caller,
			String contactEmail, boolean isNeedCheck) {
		Provider calledProvider = Provider.MOBILE;

		if (UNICOM_PHONE_REG.matcher(called).matches()) {
			calledProvider = Provider.UNICOM;
		}

		String type = "C";

		boolean isSuccess = true;
		String failureReason = "";
		try {
			if (isNeedCheck) {
				// 检查某人发送的手机的相关权限
				type = checkSms(contactEmail, called, calledProvider);
			}
			// 给特定的API调用发送短信
			Map<String, String> args = new HashMap<String, String>();
			String url = null;

			// UNICOM uses the free link with no sender number; others need the sender's bound
			// number from the first QRY_PHONE_BY_MSN row as FromCode.
			if (calledProvider.equals(Provider.UNICOM)) {
				url = getProperty("UNICOM_FREE_SMS_LINK", null);
			} else {
				if (isNeedCheck) {
					List list = sqlDao.qryBySQLName("QRY_PHONE_BY_MSN",
							new Object[] { contactEmail });
					if (list.size() == 0)
						throw new Exception("您还没有绑定联通手机号");

					String tel = ((Map) list.get(0)).get("USER_TEL").toString();
					args.put("FromCode", tel);
					url = getProperty("UNICOM_SMS_LINK", null);
				} else
					throw new Exception("非联通手机不支持群发");
			}

			args.put("ToCode", called);
			args.put("Msg", sms);
			String html = null;
			// Stops at the first response; the exception from the final attempt reaches the outer
			// handlers.
			for (int i = 0; i < RETRY_TIME; i++) {
				try {
					html = StringHtml.downloadHtml(url, args, "GBK");
					break;
				} catch (Exception e) {
					if (i + 1 >= RETRY_TIME)
						throw e;
					Thread.sleep(200);
				}
			}

			// Only a response containing <flag>1</flag> counts as success.
			if (html.indexOf("<flag>1</flag>") != -1) {

			} else {
				throw new Exception("网关调用失败");
			}

		} catch (IOException e) {
			// A generic failure text naming the recipient, with REASON cleared.
			isSuccess = false;
			failureReason = SMS_FAILURE.replaceAll("MOBILE", called)
					.replaceAll("REASON", "");
			logger.error(e.getMessage(), e);
		} catch (Exception ex) {
			// Other failures, including checkSms refusals, use the exception message as the reply.
			isSuccess = false;
			failureReason = ex.getMessage();

			logger.error(ex.getMessage(), ex);
		}
		// 保存相关的短信日志
		billSms(called, sms, caller, contactEmail, type, calledProvider.name(),
				isSuccess, failureReason);

		if (isSuccess) {
			return SMS_SUCCESS.replaceAll("MOBILE", called);
		} else {
			return failureReason;
		}
	}

	/**
	 * 检查特定的人发送短信的权限
	 */
	private String checkSms(String contactEmail, String called,
			Provider calledProvider) throws Exception {

		// 查询当前发送者还有多少次的短信机会
		List list = sqlDao.qryBySQLName("QRY_AVAILABLE_SMS_COUNT",
				new Object[] { contactEmail });
		// Expects at least one row with a numeric count; zero or less blocks sending for the day.
		int count = Integer.parseInt(((Map) list.get(0))
				.get("AVAILABLE_SMS_COUNTS").toString());
		if (count <= 0)
			throw new Exception("您今天发送短信的数量已经超过限制,请明天再发");

		int points = 0;

		// 查询当前的发送者是否有积分，若有，就使用免费积分的短信
		if (calledProvider.equals(Provider.UNICOM)) {
			list = sqlDao.qryBySQLName("QRY_POINTS", new Object[] {
					contactEmail, contactEmail });
			if (list.size() > 0 && ((Map) list.get(0)).get("POINTS") != null) {
				points = Integer.parseInt(((Map) list.get(0)).get("POINTS")
						.toString());
			}
			// For UNICOM, positive points return "F" before the privilege check; other providers
			// skip this step.
			if (points > 0)
				return "F";
		}
		// 查询当前停留在权限上，如果发送者的权限有问题
		list = sqlDao.qryBySQLName("QRY_CHECK_PRIVILEGE", new Object[] {
				contactEmail, calledProvider.name() });
		// Any row means the sender is barred from this provider.
		if (list != null && list.size() > 0) {
			throw new Exception("您的帐户不能发送" + calledProvider.name() + "的手机号");
		}

		list = sqlDao.qryBySQLName("QRY_SMS_PERIOD", new Object[] {
				contactEmail, calledProvider.name() });
		// A row here returns "M" before the balance is read.
		if (list != null && list.size() > 0) {
			return "M";
		}

		// 查询当前的充值可用款
		list = sqlDao.qryBySQLName("QRY_AVAILABLE_ACCOUNT", new Object[] {
				contactEmail, contactEmail, contactEmail });

		int account = 0;

		if (list.size() > 0 && ((Map) list.get(0)).get("ACCOUNT") != null) {
			account = Integer.parseInt(((Map) list.get(0)).get("ACCOUNT")
					.toString());
		}

		// 当前可用款是否不少于5
		if (account >= 5) {
			// A balance of 5 or more returns "C"; 4 falls through to the provider-specific error.
			return "C";
		}

		// 如果是联通手机,就需要抛出相关的积分信息
		if (calledProvider.equals(Provider.UNICOM)) {
			throw new Exception("您现在的积分为" + points + ",不能给" + called
					+ "发免费短信。可以让您的朋友添加机器人为好友,来换积分,或进行充值");
		} else {
			throw new Exception("您不能给" + called + "(移动和电信手机)发送免费短信");
		}

	}

	/**
	 * Success is stored as 1 or 0 with the failure reason, empty on success.
	 */
	private void billSms(String called, String sms, String caller,
			String contactEmail, String type, String calledProvider,
			boolean isSuccess, String failureReason) {
		sqlDao.updateBySQLName("ADD_SMS_LOG", new Object[] { contactEmail,
				caller, called, sms, type, calledProvider,
				isSuccess ? 1 : 0, failureReason });
	}

	/**
	 * Works on a clone; a missing row or null column shows as 0.
	 */
	private InstanceMessage getPointsAndAmount(InstanceMessage msg) {
		InstanceMessage temp = (InstanceMessage) msg.clone();

		String text;
		List list = sqlDao.qryBySQLName("QRY_POINTS", new Object[] {
				msg.getContact(), msg.getContact() });
		if (list.size() > 0 && ((Map) list.get(0)).get("POINTS") != null) {
			text = "您当前积分: " + ((Map) list.get(0)).get("POINTS").toString();
		} else {
			text = "您当前积分: 0 ";
		}

		list = sqlDao.qryBySQLName("QRY_AVAILABLE_ACCOUNT", new Object[] {
				msg.getContact(), msg.getContact(), msg.getContact() });
		if (list.size() > 0 && ((Map) list.get(0)).get("ACCOUNT") != null) {
			text += "\r\n" + "您当前余额: "
					+ ((Map) list.get(0)).get("ACCOUNT").toString();
		} else {
			text += "\r\n" + "您当前余额: 0";
		}
		temp.setText(text);
		return temp;
	}
}
