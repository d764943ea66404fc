/*
 * Stand-in for JML's MsnUserStatus.
 */
package net.sf.jml;

public enum MsnUserStatus {
	ONLINE
}
