/*
 * Stand-in for JML's MsnUnknownMessage; the in-memory network sends none.
 */
package net.sf.jml.message;

public class MsnUnknownMessage {
}
