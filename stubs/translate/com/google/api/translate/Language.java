/*
 * Stand-in for the translate client com.google.api.translate (not served by any registry): the languages
 * that the project's code names, with their codes in the translate web service's language pairs.
 */
package com.google.api.translate;

public enum Language {
	/**
	 * Only two languages here, unlike the library's longer list.
	 */
	CHINESE_SIMPLIFIED("zh-CN"), ENGLISH("en");

	private final String code;

	Language(String code) {
		this.code = code;
	}

	public String toString() {
		return code;
	}
}
