package net.sf.jml;

/**
 * Stand-in for JML's MsnUserStatus.
 */
public enum MsnUserStatus {
	ONLINE
}
