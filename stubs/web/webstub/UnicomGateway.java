/*
 * Stand-in for the Unicom operator's gateways (host gateway.unicom.example, the settings UNICOM_SMS_LINK,
 * UNICOM_FREE_SMS_LINK and UNICOM_SERVICE_LINK point at it), reached through WebStandIn. Replies are GBK XML.
 * - /sms/send (FromCode, ToCode, Msg) and /sms/free (ToCode, Msg): logs the SMS it would send and answers
 *   <flag>1</flag>, or <flag>0</flag> with a <msg> when a number is malformed.
 * - /service?ServiceCode=<code> (AccCode, Month): the account's answer for that service code is the page file
 *   <pages>/gateway.unicom.example/service@ServiceCode=<code>&AccCode=<account> (Month is left out: the pages
 *   hold the current month); an account with no such page gets <flag>0</flag> and a <msg>.
 */
package webstub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class UnicomGateway {

	static final String HOST = "gateway.unicom.example";

	static byte[] answer(File pages, String path, String query) throws IOException {
		Map<String, String> args = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			args.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
		}
		if (path.equals("/service")) {
			File file = new File(pages, HOST + "/service@ServiceCode=" + args.get("ServiceCode") + "&AccCode="
					+ args.get("AccCode"));
			WebStandIn.LOG.println("unicom gateway: " + file);
			return file.isFile() ? Files.readAllBytes(file.toPath()) : reply(0, "没有查到该号码的业务信息");
		}
		if (!path.equals("/sms/send") && !path.equals("/sms/free")) {
			return null;
		}
		String from = path.equals("/sms/send") ? args.get("FromCode") : "";
		String to = args.get("ToCode");
		if (from == null || !from.matches("(1\\d{10})?") || to == null || !to.matches("1\\d{10}")) {
			WebStandIn.LOG.println("unicom gateway: refused " + from + " -> " + to);
			return reply(0, "手机号码格式不正确");
		}
		WebStandIn.LOG.println("unicom gateway: " + (from.isEmpty() ? "free SMS" : "SMS " + from) + " -> " + to + ": "
				+ args.get("Msg"));
		return reply(1, "发送成功");
	}

	private static byte[] reply(int flag, String msg) {
		return ("<?xml version=\"1.0\" encoding=\"GBK\"?><response><flag>" + flag + "</flag><msg>" + msg
				+ "</msg></response>").getBytes(Charset.forName("GBK"));
	}
}
