/*
 * Stand-in for JML's MsnSystemMessage; the in-memory network sends none.
 */
package net.sf.jml.message;

public class MsnSystemMessage {
}
