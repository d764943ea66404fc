/*
 * Wraps one shared ictclas4j Segment to turn raw Chinese text into the tagged word string that
 * SentenceParse reads.
 */
package net.sf.meltalor.util.chinese;

import org.ictclas4j.bean.SegResult;
import org.ictclas4j.segment.Segment;

public class WordSegment {

    private static Segment segment = new Segment(1);

    public static String segment(String sentence) {
        try {
            // Asks for a single segmentation path. On any Throwable the input comes back
            // untouched, without tags.
            segment.setSegPathCount(1);
            SegResult result = segment.split(sentence);
            return result.getFinalResult();
        } catch(Throwable t) {
            return sentence;
        }
    }

    public static void main(String[] args) {
        System.out.println(segment("你好呀"));
    }
}
