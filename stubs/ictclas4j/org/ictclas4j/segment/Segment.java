/*
 * Stand-in for the ictclas4j word segmenter (org.ictclas4j, not served by any registry): only the members that
 * util/chinese/WordSegment calls. The segmentation itself is handed on to the served HanLP (com.hankcs:hanlp),
 * whose part-of-speech tags follow the same ICT tag set.
 */
package org.ictclas4j.segment;

import java.util.List;

import org.ictclas4j.bean.SegResult;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.seg.common.Term;

public class Segment {

	private int segPathCount;

	public Segment(int segPathCount) {
		this.segPathCount = segPathCount;
	}

	public void setSegPathCount(int segPathCount) {
		this.segPathCount = segPathCount;
	}

	/**
	 * @return the words as "word/tag word/tag ..."
	 */
	public SegResult split(String sentence) {
		StringBuilder result = new StringBuilder();
		List<Term> terms = HanLP.segment(sentence);
		for (Term term : terms) {
			result.append(term.word).append('/').append(term.nature).append(' ');
		}
		return new SegResult(result.toString());
	}
}
