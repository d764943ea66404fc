/*
 * Plays a number-guessing game for each contact. "start" stores a Guess holding a random string of
 * distinct digits in the cache under GUESS_DIGIT plus the contact id. Each later guess is scored
 * in the "xAyB" form, and "quit" or a correct guess removes the entry. Every reply is written into
 * the incoming message and returned through the callback.
 */
package net.sf.meltalor.service.game.impl.process;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.meltalor.service.game.impl.ConstantField;
import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.AbstractRequestHandle;

import org.apache.log4j.Logger;

/**
 * play game guess digit.
 * 
 * 
 */
public class GuessHandle extends AbstractRequestHandle {
	protected static Logger logger = Logger.getLogger(GuessHandle.class);

	private Cache cache = (Cache) SpringInstance.getBean("cache");

	private GenerateRandom random = new GenerateRandom();

	/**
	 * @see net.sf.meltalor.util.service.api.RequestHandle#handle(net.sf.meltalor.util.message.InstanceMessage,
	 *      net.sf.meltalor.util.service.api.ResponseCallback)
	 */
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		String[] commands = msg.getText().split(" |,");
		// The factory prefixes the biz code, so a bare "guess" leaves only that one token, and
		// help is sent instead.
		if (commands.length < 2) {
			helpHandle.sendHelp(msg, callback);
			return;
		}

		/* dispatch request below */
		InstanceMessage message = isStart(msg);
		if (ConstantField.START.equals(commands[1])) {
			message = start(msg);
		} else if (message == null) {
			if (ConstantField.QUIT.equals(commands[1])) {
				message = quit(msg);
			} else {
				message = guess(msg);
			}
		}
		callback.success(message);
	}

	/**
	 * for test
	 * 
	 * @param random
	 */
	public void setGenerate(GenerateRandom random) {
		this.random = random;
	}

	private InstanceMessage start(InstanceMessage msg) {
		Guess guessDigit = new Guess();
		guessDigit.setCorrect(random.generate());
		cache.putInCache(ConstantField.GUESS_DIGIT + msg.getContact(),
				guessDigit);
		msg.setText(ConstantField.GAME_START);
		return msg;
	}

	private InstanceMessage quit(InstanceMessage msg) {
		Guess guess = (Guess) cache.getFromCache(ConstantField.GUESS_DIGIT
				+ msg.getContact());
		msg.setText("答案:" + guess.getCorrect());
		cache.flushEntry(ConstantField.GUESS_DIGIT + msg.getContact());
		return msg;
	}

	private InstanceMessage isStart(InstanceMessage msg) {
		Guess guess = (Guess) cache.getFromCache(ConstantField.GUESS_DIGIT
				+ msg.getContact());
		if (guess == null) {
			msg.setText(ConstantField.GAME_NO_START);
			return msg;
		}
		return null;
	}

	private InstanceMessage guess(InstanceMessage msg) {
		// Token 1 is the guess itself, for example "1234" from "guess 1234".
		String input = msg.getText().split(" |,")[1];
		if (!validateInput(input)) {
			msg.setText(ConstantField.GAME_INCORRECT_INPUT);
			return msg;
		}

		Guess guess = (Guess) cache.getFromCache(ConstantField.GUESS_DIGIT
				+ msg.getContact());
		guess.setGuessCount(guess.getGuessCount() + 1); // 游戏进行的轮数
		int location = countRightLocation(guess.getCorrect(), input);
		// All positions right means solved: the score is then "4A4B" and the game entry is
		// dropped.
		if (location == random.getNumberCount()) {
			msg
					.setText(outputResult(location, location,
							ConstantField.GAME_SUCCESS));
			cache.flushEntry(ConstantField.GUESS_DIGIT + msg.getContact());
		} else {
			// right counts answer digits found anywhere in the input, including those already in
			// place. Answer "1234" and input "1243" give location 2 and right 4, so the reply is
			// "2A4B".
			int right = countRightDigit(guess.getCorrect(), input);
			msg.setText(outputResult(right, location,
					ConstantField.GAME_FAILED));
		}
		return msg;
	}

	private boolean validateInput(String input) {
		// With numberCount 4 the pattern is \d{4}+, which accepts exactly four digits. The loop
		// below then rejects repeats, so "1123" fails.
		Pattern p = Pattern.compile("\\d{" + random.getNumberCount() + "}+");
		Matcher m = p.matcher(input);
		if (!m.matches()) {
			return false;
		}
		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);
			if (input.indexOf(ch) != input.lastIndexOf(ch)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @param digits
	 *            count of correct digits.
	 * @param location
	 *            count of digits in the correct position.
	 * @param result
	 *            result text.
	 */
	private String outputResult(int digits, int location, String result) {
		StringBuffer ret = new StringBuffer();
		ret.append(location);
		ret.append("A");
		ret.append(digits);
		ret.append("B");
		ret.append("(" + location + "个数字和位置都正确,");
		ret.append(digits + "个数字存在)");
		ret.append("\r\n" + result);
		return ret.toString();
	}

	private int countRightDigit(String number, String input) {
		int ret = 0;
		for (int i = 0; i < number.length(); i++) {
			char digit = number.charAt(i);
			for (int j = 0; j < input.length(); j++) {
				if (digit == input.charAt(j)) {
					ret++;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Indexes input at each position of number; validateInput ensures both hold numberCount
	 * digits.
	 */
	private int countRightLocation(String number, String input) {
		int ret = 0;
		for (int i = 0; i < number.length(); i++) {
			if (number.charAt(i) == input.charAt(i)) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * guess digit generate random number by defined format
	 * 
	 * 
	 */
	private class GenerateRandom {
		private int numberCount = 4;

		public void setNumberCount(int numberCount) {
			this.numberCount = numberCount;
		}

		public int getNumberCount() {
			return numberCount;
		}

		/**
		 * generate random number base on current rule.
		 */
		public String generate() {
			StringBuffer ret = new StringBuffer("");
			for (int i = 0; i < numberCount; i++) {
				String digit = generateOneDigit();
				// A repeated digit is dropped and i steps back, so the loop runs until numberCount
				// distinct digits are found. numberCount must stay at most 10 for it to finish.
				if (ret.indexOf(digit) == -1) {
					ret.append(digit);
				} else {
					i--; // next
				}
			}
			logger.info("generate=" + ret.toString());
			return ret.toString();
		}

		private String generateOneDigit() {
			// Math.random() is below 1, so this yields 0 to 9.
			int digit = (int) (Math.random() * 10);
			return String.valueOf(digit);
		}
	}

}
