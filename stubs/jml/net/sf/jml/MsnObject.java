/*
 * Stand-in for JML's MsnObject: a picture (or other data) that a user shows, and its owner.
 */
package net.sf.jml;

public class MsnObject {

	private final String creator;

	private final byte[] data;

	private MsnObject(String creator, byte[] data) {
		this.creator = creator;
		this.data = data;
	}

	public static MsnObject getInstance(String creator, byte[] data) {
		return new MsnObject(creator, data);
	}
}
