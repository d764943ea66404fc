/*
 * Stand-in for JML's MsnMessengerFactory: a messenger for an account on the in-memory network (see MsnNetwork).
 */
package net.sf.jml.impl;

import net.sf.jml.MsnMessenger;

public final class MsnMessengerFactory {

	private MsnMessengerFactory() {
	}

	public static MsnMessenger createMsnMessenger(String email, String password) {
		return new MsnMessenger(email, password);
	}
}
