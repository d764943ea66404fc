/*
 * Stand-in for ictclas4j's segmentation result (see org.ictclas4j.segment.Segment).
 */
package org.ictclas4j.bean;

public class SegResult {

	private String finalResult;

	public SegResult(String finalResult) {
		this.finalResult = finalResult;
	}

	public String getFinalResult() {
		return finalResult;
	}
}
