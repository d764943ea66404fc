package net.sf.jml.message;

/**
 * Stand-in for JML's MsnDatacastMessage (a nudge and the like, by id); the in-memory network sends none.
 */
public class MsnDatacastMessage {

	private int id;

	public int getId() {
		return id;
	}
}
