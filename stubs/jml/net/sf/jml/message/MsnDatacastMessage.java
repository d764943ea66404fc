/*
 * Stand-in for JML's MsnDatacastMessage (a nudge and the like, by id); the in-memory network sends none.
 */
package net.sf.jml.message;

public class MsnDatacastMessage {

	private int id;

	public int getId() {
		return id;
	}
}
