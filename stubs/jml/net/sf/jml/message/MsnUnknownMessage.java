package net.sf.jml.message;

/**
 * Stand-in for JML's MsnUnknownMessage; the in-memory network sends none.
 */
public class MsnUnknownMessage {
}
