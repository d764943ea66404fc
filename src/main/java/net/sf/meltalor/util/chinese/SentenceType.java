/*
 * Sentence categories; parseSentenceType yields only DESCRIPTION or QUESTION.
 */
package net.sf.meltalor.util.chinese;

public enum SentenceType {

    /** 陈述句 */
    DESCRIPTION,

    /** 询问句 */
    QUESTION,

    /** 选择句(是非句) */
    OPTION_QUESTION;
}
