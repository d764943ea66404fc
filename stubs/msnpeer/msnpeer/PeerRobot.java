/*
 * Stand-in for the other MSN chat robot that DownloadJoke3 and DownloadIq4 chat with (a host of its own, long
 * gone): it logs in on the in-memory network of the net.sf.jml stand-in and answers each contact's menu walk from
 * a data file (stubs/msnpeer/peer.txt): "help" the top menu, a menu number its menu or the first item of its
 * list, "n" the next item.
 *
 * Run: PeerRobot <data file> <main class> [args...] starts the peer, then that main in the same JVM.
 */
package msnpeer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.event.MsnMessageAdapter;
import net.sf.jml.impl.MsnMessengerFactory;
import net.sf.jml.message.MsnInstantMessage;

public class PeerRobot extends MsnMessageAdapter {

	private static final String HELP = "help";

	private static final String NEXT = "n";

	private String email;

	private final Map<String, String> menus = new HashMap<String, String>();

	private final Map<String, List<String>> lists = new HashMap<String, List<String>>();

	private final Map<String, String> footers = new HashMap<String, String>();

	// per contact: where it is, and the next item of its list
	private final Map<String, String> places = new ConcurrentHashMap<String, String>();

	private final Map<String, Integer> nexts = new ConcurrentHashMap<String, Integer>();

	public PeerRobot(String file) throws IOException {
		String menu = null;
		List<String> list = null;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.startsWith("#")) {
				continue;
			} else if (line.startsWith("@")) {
				email = line.substring(1).trim();
			} else if (line.startsWith("=")) {
				menu = key(line.substring(1));
				list = null;
				menus.put(menu, "");
			} else if (line.startsWith("-")) {
				String[] words = line.substring(1).trim().split(" ");
				StringBuilder path = new StringBuilder();
				int i = 0;
				for (; i < words.length && words[i].matches("\\d+"); i++) {
					path.append(' ').append(words[i]);
				}
				list = new ArrayList<String>();
				menu = null;
				lists.put(key(path.toString()), list);
				footers.put(key(path.toString()), String.join(" ", Arrays.copyOfRange(words, i, words.length)));
			} else if (menu != null) {
				menus.put(menu, menus.get(menu) + line + "\r\n");
			} else if (list != null && line.trim().length() > 0) {
				list.add(line.trim().replace("\\n", "\r\n"));
			}
		}
	}

	private static String key(String path) {
		return path.trim().replaceAll("\\s+", " ");
	}

	public String getEmail() {
		return email;
	}

	/**
	 * logs in on the network
	 */
	public void start() {
		MsnMessenger messenger = MsnMessengerFactory.createMsnMessenger(email, "");
		messenger.addMessageListener(this);
		messenger.login();
	}

	@Override
	public void instantMessageReceived(MsnSwitchboard switchboard, MsnInstantMessage message, MsnContact contact) {
		switchboard.getMessenger().sendText(contact.getEmail(), answer(contact.getEmail().toString(), message.getContent().trim()));
	}

	private String answer(String contact, String text) {
		String place = places.getOrDefault(contact, "");
		if (HELP.equalsIgnoreCase(text)) {
			places.put(contact, "");
			return menus.get("");
		}
		if (NEXT.equalsIgnoreCase(text) && lists.containsKey(place)) {
			return item(contact, place, nexts.get(contact));
		}
		String path = key(place + " " + text);
		if (menus.containsKey(path)) {
			places.put(contact, path);
			return menus.get(path);
		}
		if (lists.containsKey(path)) {
			places.put(contact, path);
			return item(contact, path, 0);
		}
		return "我不明白您的意思,请回复help查看菜单";
	}

	private String item(String contact, String path, int index) {
		List<String> list = lists.get(path);
		if (index >= list.size()) {
			return "已经没有了,请回复help返回菜单";
		}
		nexts.put(contact, index + 1);
		return list.get(index) + "\r\n" + MessageFormat.format(footers.get(path), list.size());
	}

	public static void main(String[] args) throws Exception {
		new PeerRobot(args[0]).start();
		Method main = Class.forName(args[1]).getMethod("main", String[].class);
		main.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
	}
}
