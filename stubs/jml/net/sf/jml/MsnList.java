/*
 * Stand-in for JML's MsnList: FL, the contacts the robot added (forward list); RL, the contacts that added the
 * robot (reverse list).
 */
package net.sf.jml;

public enum MsnList {
	FL, RL
}
