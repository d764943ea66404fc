/*
 * Stores a command as a stack of space-separated words, with the first word at the bottom. It
 * rebuilds command strings from the stack: the whole command, the command without its last word,
 * or the command without its first word.
 */
package net.sf.meltalor.util.service.impl;

import java.util.Iterator;
import java.util.Stack;

/**
 * 指令栈
 *
 */
public class CommandStack extends Stack {

	public CommandStack() {
		super();
	}

	/**
	 * A null string gives an empty stack. For "a b c" the words are pushed in order, leaving "c"
	 * on top; a doubled space pushes an empty string.
	 */
	public CommandStack(String stack) {
		super();
		if(stack != null){
			String[] stacks = stack.split(" ");
			for (int i = 0; i < stacks.length; i++) {
				this.push(stacks[i]);
			}
		}
	}

	/**
	 * Popping more entries than the stack holds throws EmptyStackException from Stack.pop.
	 */
	public synchronized void pop(int count) {
		for (int i = 0; i < count; i++) {
			this.pop();
		}
	}

	public synchronized String toCommand(){
		StringBuffer sb = new StringBuffer();
		// Vector iteration runs from bottom to top, so the words come out in their original order.
		for(Iterator<String> i = this.iterator();i.hasNext();){
			sb.append(i.next()).append(" ");
		}
		return sb.toString().trim();
	}

	/**
	 * For "a b c" this returns "a b"; a one-word command has no space and is returned unchanged.
	 */
	public synchronized String toPreviousCommand(){
		String cmd = toCommand();
		int index = cmd.lastIndexOf(" ");
		if(index != -1) cmd = cmd.substring(0, index);
		return cmd;
	}

	public synchronized String toSimpleCommand(){
		String cmd = toCommand();
		int index = cmd.indexOf(" ");
		// For "a b c" this gives "b c"; with no space the index is -1, so substring(0) returns the
		// whole command.
		cmd = cmd.substring(index+1);
		return cmd;
	}
}
