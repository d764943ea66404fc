/*
 * Stand-in for bitoflife.chatterbean (see AimlLoad): a bot that answers from the loaded AIML categories.
 * Templates may hold text, <star index="n"/>, <srai>, <random><li>, <bot name>, <set name>, <get name>, <think>.
 */
package bitoflife.chatterbean;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AliceBot {

	private static final int MAX_SRAI = 10;

	private static final Random RANDOM = new Random();

	private final List<Category> categories;

	private final Map<String, String> properties;

	// this contact's predicates (<set>/<get>)
	private final Map<String, String> predicates = new ConcurrentHashMap<String, String>();

	AliceBot(List<Category> categories, Map<String, String> properties) {
		this.categories = categories;
		this.properties = properties;
	}

	/**
	 * @return the answer of the best matching category, null when none matches
	 */
	public String respond0(String input) {
		return respond(input, 0);
	}

	private String respond(String input, int depth) {
		String normal = normalise(input);
		if (normal.length() == 0 || depth > MAX_SRAI) {
			return null;
		}
		for (Category category : categories) {
			Matcher m = category.match(normal);
			if (m != null) {
				return eval(category.template, m, depth).trim();
			}
		}
		return null;
	}

	static String normalise(String text) {
		return text.toUpperCase().replaceAll("[\\p{Punct}，。！？、；：“”‘’～（）…\\s]+", " ").trim();
	}

	private String eval(Element element, Matcher m, int depth) {
		StringBuilder sb = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(node.getNodeValue().replaceAll("\\s+", " "));
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				sb.append(evalTag((Element) node, m, depth));
			}
		}
		return sb.toString();
	}

	private String evalTag(Element tag, Matcher m, int depth) {
		String name = tag.getTagName();
		if (name.equals("star")) {
			int index = tag.hasAttribute("index") ? Integer.parseInt(tag.getAttribute("index")) : 1;
			return index <= m.groupCount() ? m.group(index).toLowerCase() : "";
		} else if (name.equals("srai")) {
			String answer = respond(eval(tag, m, depth), depth + 1);
			return answer == null ? "" : answer;
		} else if (name.equals("random")) {
			NodeList items = tag.getElementsByTagName("li");
			return items.getLength() == 0 ? "" : eval((Element) items.item(RANDOM.nextInt(items.getLength())), m, depth);
		} else if (name.equals("bot")) {
			String value = properties.get(tag.getAttribute("name"));
			return value == null ? "" : value;
		} else if (name.equals("set")) {
			String value = eval(tag, m, depth).trim();
			predicates.put(tag.getAttribute("name"), value);
			return value;
		} else if (name.equals("get")) {
			String value = predicates.get(tag.getAttribute("name"));
			return value == null ? "" : value;
		} else if (name.equals("think")) {
			eval(tag, m, depth);
			return "";
		}
		return eval(tag, m, depth);
	}
}
