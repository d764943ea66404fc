/*
 * Holds one segmented sentence as "word/tag" tokens, together with the same text with the tags
 * removed, its keywords, its type and its subject–predicate–object trunk.
 */
package net.sf.meltalor.util.chinese;

public class Sentence {

    /**
     * Matches a slash, one or two letters and an optional space, so "什么/r 是/v 天书/nr" becomes
     * "什么是天书".
     */
    private static String PATTERN_WORD = "/[a-zA-Z]{1,2} ?";

    private String content;

    private String segment;

    private String keywords;

    private SentenceType type;

    private String trunkString;

    private String[] trunkWords;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords.trim();
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        // A final token ending in "/w" is cut at the last space. The content is then derived from
        // the trimmed segment, so it always matches it.
        segment = segment.trim();
        if (segment.endsWith("/w")) {
            segment = segment.substring(0, segment.lastIndexOf(' ')).trim();
        }
        this.segment = segment;
        this.content = segment.replaceAll(PATTERN_WORD, "");
    }

    public SentenceType getType() {
        return type;
    }

    public void setType(SentenceType type) {
        this.type = type;
    }

    public void setTrunk(String[] trunk) {
        // trunkWords keeps its positions: a null slot stays null, while trunkString joins the
        // tagged non-null words with no separator.
        trunkWords = new String[trunk.length];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < trunk.length; i++) {
            if (trunk[i] == null) continue;
            sb.append(trunk[i]);
            trunkWords[i] = trunk[i].replaceAll(PATTERN_WORD, "");
        }
        this.trunkString = sb.toString();
    }

    public String getTrunkString() {
        return trunkString;
    }

    public String[] getTrunkWords() {
        return trunkWords;
    }
    
    public static void main(String[] args) {
        String result = "什么/r 是/v 天书/nr".replaceAll(PATTERN_WORD, "");
        System.out.println(result);
    }
}
