package net.sf.jml.message;

/**
 * Stand-in for JML's MsnSystemMessage; the in-memory network sends none.
 */
public class MsnSystemMessage {
}
