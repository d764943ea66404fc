/*
 * Stand-in for the AIML engine bitoflife.chatterbean (not served by any registry): loads the AIML files
 * that a bot configuration file lists and keeps one AliceBot per contact. Written for this project from
 * the members its callers use.
 *
 * Configuration file (from the classpath):
 *   <bot>
 *     <property name="name" value="..."/>   values for <bot name="..."/>
 *     <aiml file="Bots/chat.aiml"/>         one per AIML file, also from the classpath
 *   </bot>
 */
package bitoflife.chatterbean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AimlLoad {

	private final List<Category> categories = new ArrayList<Category>();

	private final Map<String, String> properties = new HashMap<String, String>();

	private final Map<String, AliceBot> bots = new ConcurrentHashMap<String, AliceBot>();

	public void configure(String file) {
		Element config = load(file).getDocumentElement();
		NodeList list = config.getElementsByTagName("property");
		for (int i = 0; i < list.getLength(); i++) {
			Element property = (Element) list.item(i);
			properties.put(property.getAttribute("name"), property.getAttribute("value"));
		}
		list = config.getElementsByTagName("aiml");
		for (int i = 0; i < list.getLength(); i++) {
			NodeList found = load(((Element) list.item(i)).getAttribute("file")).getElementsByTagName("category");
			for (int j = 0; j < found.getLength(); j++) {
				Element category = (Element) found.item(j);
				String pattern = category.getElementsByTagName("pattern").item(0).getTextContent();
				categories.add(new Category(pattern, (Element) category.getElementsByTagName("template").item(0)));
			}
		}
		Collections.sort(categories);
	}

	public AliceBot getAliceBotFromCache(String contact) {
		AliceBot bot = bots.get(contact);
		if (bot == null) {
			bot = new AliceBot(categories, properties);
			bots.put(contact, bot);
		}
		return bot;
	}

	private static Document load(String file) {
		try {
			InputStream in = AimlLoad.class.getClassLoader().getResourceAsStream(file);
			if (in == null) {
				throw new IllegalArgumentException("not on the classpath: " + file);
			}
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(file + ": " + e.getMessage(), e);
		}
	}
}
