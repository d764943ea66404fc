/*
 * Picks the request handler for a message from the command at the start of its text.
 * getRequestHandle puts the message's biz code in front of its text and writes the combined text
 * back into the message, so the chosen handler sees it too. It then returns the first handler
 * whose ConstantField prefix matches. One instance of each handler is created per factory and
 * reused for every request it routes.
 */
package net.sf.meltalor.service.read.impl;

import net.sf.meltalor.service.read.impl.process.BookMarkHandle;
import net.sf.meltalor.service.read.impl.process.IqHandle;
import net.sf.meltalor.service.read.impl.process.IqTypeHandle;
import net.sf.meltalor.service.read.impl.process.JokeHandle;
import net.sf.meltalor.service.read.impl.process.JokeTypeHandle;
import net.sf.meltalor.service.read.impl.process.NovelHandle;
import net.sf.meltalor.service.read.impl.process.NovelTypeHandle;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.impl.AbstractReqHandleFactory;

public class ReadReqHandleFactory extends AbstractReqHandleFactory {
    private JokeHandle jokeHandle = new JokeHandle();
    private JokeTypeHandle jokeTypeHandle = new JokeTypeHandle();
    private IqHandle iqHandle = new IqHandle();
    private IqTypeHandle iqTypeHandle = new IqTypeHandle();
    private NovelHandle novelHandle = new NovelHandle();
    private NovelTypeHandle novelTypeHandle = new NovelTypeHandle();
    private BookMarkHandle bookMarkHandle = new BookMarkHandle();


    @Override
    public RequestHandle getRequestHandle(InstanceMessage msg) {
        RequestHandle handle = null;
        String bizCode = msg.getBizCode();
        // For example, biz code "novel" and text "search abc" become "novel search abc", which
        // starts with NOVEL_SEARCH and goes to novelHandle. Calling this twice on one message
        // would prepend the code twice.
        String text = bizCode + " " + msg.getText();
        msg.setText(text);
        if (text.startsWith(ConstantField.JOKE_LIST)) {
            handle = jokeHandle;
        } else if (text.startsWith(ConstantField.JOKE_TYPE)) {
            handle = jokeTypeHandle;
        } else if (text.startsWith(ConstantField.IQ_LIST)) {
            handle = iqHandle;
        } else if (text.startsWith(ConstantField.IQ_TYPE)) {
            handle = iqTypeHandle;
        } else if (text.startsWith(ConstantField.NOVEL_SET)) {
            handle = bookMarkHandle;
        } else if (text.startsWith(ConstantField.NOVEL_TYPE)) {
            handle = novelTypeHandle;
        } else if (text.startsWith(ConstantField.NOVEL_TOP) || text.startsWith(ConstantField.NOVEL_LIST)
                || text.startsWith(ConstantField.NOVEL_SEARCH) || text.startsWith(ConstantField.NOVEL_NEXT)
                || text.startsWith(ConstantField.NOVEL_PREVIOUS)) {
            handle = novelHandle;
        } else {
            // Text that matches no prefix falls through to the inherited unknownRequestHandle.
            handle = unknownRequestHandle;
        }
        return handle;
    }
}
