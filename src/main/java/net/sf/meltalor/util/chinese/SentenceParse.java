/*
 * Turns a space-separated "word/tag" string into a Sentence. It derives up to eight keywords by
 * dropping tags found in a stop list, picks a subject, predicate and object by scanning tags, and
 * labels the sentence a question when any question word occurs in its untagged text.
 */
package net.sf.meltalor.util.chinese;

import java.util.regex.Pattern;

public class SentenceParse {

    /**
     * Upper bound on kept keywords; scanning stops after this many.
     */
    private static final int KEYWORDS_MAXCOUNT = 8;

    /**
     * A word is skipped when it ends with one of these exact "/tag" suffixes; the slash keeps
     * "/nc" from matching "/c".
     */
    private static final String[] OMIT_WORDS = { "/ag", "/c", "/b", "/dg",
        "/f", "/g", "/h", "/j", "/k", "/l", "/o", "/p", "/tg", "/u", "/w",
        "/x", "/un", "/y" };

    /**
     * Matches a word containing "/n" or a letter r anywhere, which covers the pronoun tag "/r".
     */
    private static final Pattern SUBJECT_PATTERN = Pattern
    .compile("/(n[a-z]{0,1})|r");

    /**
     * Matches a word containing "/v" or a letter p anywhere.
     */
    private static final Pattern PREDICATE_PATTERN = Pattern
    .compile("/(v[a-z]{0,1})|p");

    private static final String[] QUESTION_WORDS = { "谁", "吗", "几", "啥", "何",
        "那", "哪", "多", "什么", "怎么", "还是" };

    public static Sentence parse(String segment) {
        Sentence sentence = new Sentence();
        sentence.setSegment(segment);

        String keywords = parseKeywords(segment);
        // If every word is filtered out, the whole segment serves as keywords.
        if (keywords == null || keywords.length() == 0) {
            sentence.setKeywords(segment);
        } else {
            sentence.setKeywords(keywords);
        }
        String[] trunk = parseTrunk(segment);
        sentence.setTrunk(trunk);
        // The type is read from the content set by setSegment, so it must come after it.
        sentence.setType(parseSentenceType(sentence));
        return sentence;
    }

    /** 提取关键词的核心代码 */
    private static String parseKeywords(String segment) {
        StringBuffer keywords = new StringBuffer();
        String[] words = segment.split(" ");
        boolean isOmit = false;
        int count = 0;
        for (int i = 0; i < words.length && count < KEYWORDS_MAXCOUNT; i++) {
            isOmit = false;
            for (int j = 0; j < OMIT_WORDS.length; j++) {
                if (words[i].endsWith(OMIT_WORDS[j])) {
                    isOmit = true;
                    break;
                }
            }
            if (isOmit) continue;
            // Kept words still carry their tags and are joined with no separator.
            keywords.append(words[i]);
            count++;
        }
        return keywords.toString();
    }

    /** 中文问题句干的核心代码 */
    private static String[] parseTrunk(String segment) {
        String subject = null;
        String predicate = null;
        String object = null;

        String[] words = segment.split(" ");
        for (int i = 0; i < words.length; i++) {
            // The first noun or pronoun seen before any verb becomes the subject. Later ones
            // overwrite the object, so the last one wins. "什么/r 是/v 天书/nr" yields {什么/r, 是/v,
            // 天书/nr}.
            if (SUBJECT_PATTERN.matcher(words[i]).find()) {
                if (subject == null && predicate == null) {
                    subject = words[i];
                } else {
                    object = words[i];
                }
            } else if (PREDICATE_PATTERN.matcher(words[i]).find()) {
                // A verb after an object ends the scan. Before that, each verb replaces the
                // predicate.
                if (object != null) break;
                predicate = words[i];
            }
        }
        return new String[] { subject, predicate, object };
    }

    private static SentenceType parseSentenceType(Sentence sentence) {
        String content = sentence.getContent();
        for (int i = 0; i < QUESTION_WORDS.length; i++) {
            // A plain substring test, so single characters such as 多 match inside longer words;
            // "东方明珠有多高" is a QUESTION. OPTION_QUESTION is never returned here.
            if (content.indexOf(QUESTION_WORDS[i]) != -1) {
                return SentenceType.QUESTION;
            }
        }
        return SentenceType.DESCRIPTION;
    }

    public static void main(String[] args) {
        String segmented = WordSegment.segment("东方明珠有多高");
        Sentence sentence = SentenceParse.parse(segmented);
        System.out.println(sentence);
    }
}
