/*
 * Stand-in for JML's MsnGroup, a group of the contact list (the in-memory network has none).
 */
package net.sf.jml;

public class MsnGroup {
}
