/*
 * Stand-in for JML's MsnProtocol: the protocol versions a messenger may speak (the in-memory network ignores them).
 */
package net.sf.jml;

public enum MsnProtocol {
	MSNP11, MSNP15
}
