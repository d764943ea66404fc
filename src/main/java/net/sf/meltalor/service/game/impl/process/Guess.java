/*
 * Mutable holder for one guessing round: the correct answer as a string and the number of guesses
 * made, both set by callers.
 */
package net.sf.meltalor.service.game.impl.process;

/**
 * 一局猜数字:正确答案和已猜的次数
 *
 */
public class Guess {

	private String correct;

	private int guessCount;

	public String getCorrect() {
		return correct;
	}

	public void setCorrect(String correct) {
		this.correct = correct;
	}

	public int getGuessCount() {
		return guessCount;
	}

	public void setGuessCount(int guessCount) {
		this.guessCount = guessCount;
	}
}
