package net.sf.jml.message.p2p;

/**
 * Stand-in for JML's MsnP2PMessage; the in-memory network sends none.
 */
public class MsnP2PMessage {
}
