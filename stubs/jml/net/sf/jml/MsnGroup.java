package net.sf.jml;

/**
 * Stand-in for JML's MsnGroup, a group of the contact list (the in-memory network has none).
 */
public class MsnGroup {
}
