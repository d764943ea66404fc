/*
 * Stand-in for bitoflife.chatterbean (see AimlLoad): one AIML category, its pattern turned into a regular
 * expression over the normalised input ("*" and "_" match one or more characters; Chinese needs no spaces).
 */
package bitoflife.chatterbean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

class Category implements Comparable<Category> {

	final Element template;

	private final Pattern regex;

	// "_" first, then more literal characters first, as AIML prefers the most specific pattern
	private final int rank;

	Category(String pattern, Element template) {
		this.template = template;
		String[] words = pattern.toUpperCase().trim().split("\\s+");
		StringBuilder sb = new StringBuilder();
		int literal = 0;
		boolean underscore = false;
		for (int i = 0; i < words.length; i++) {
			boolean wild = words[i].equals("*") || words[i].equals("_");
			underscore |= words[i].equals("_");
			if (i > 0) {
				boolean ascii = !wild && isAscii(words[i]) && isAscii(words[i - 1]) && !words[i - 1].equals("*")
						&& !words[i - 1].equals("_");
				sb.append(ascii ? " " : " ?");
			}
			if (wild) {
				sb.append("(.+?)");
			} else {
				sb.append(Pattern.quote(words[i]));
				literal += words[i].length();
			}
		}
		this.regex = Pattern.compile(sb.toString());
		this.rank = (underscore ? 100000 : 0) + literal;
	}

	Matcher match(String input) {
		Matcher m = regex.matcher(input);
		return m.matches() ? m : null;
	}

	private static boolean isAscii(String word) {
		return word.chars().allMatch(c -> c < 128);
	}

	public int compareTo(Category other) {
		return other.rank - rank;
	}
}
