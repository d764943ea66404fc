/*
 * Stand-in for JML's MsnP2PMessage; the in-memory network sends none.
 */
package net.sf.jml.message.p2p;

public class MsnP2PMessage {
}
