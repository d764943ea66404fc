/*
 * Stand-in for the translate client com.google.api.translate (not served by any registry): asks the
 * translate web service over HTTP (a GET with the words and the language pair; the reply is JSON
 * {"responseData":{"translatedText":"..."},"responseStatus":200}) and returns the translated text.
 * Written for this project from the members its callers use. Programs reach the host through their
 * HTTP proxy settings, as every other web page the project reads.
 */
package com.google.api.translate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public final class Translate {

	private static final String URL = "http://ajax.googleapis.com/ajax/services/language/translate?v=1.0";

	private static String referrer = "";

	private Translate() {
	}

	public static void setHttpReferrer(String url) {
		referrer = url;
	}

	public static String execute(String text, Language from, Language to) throws Exception {
		String query = URL + "&q=" + URLEncoder.encode(text, "UTF-8") + "&langpair="
				+ URLEncoder.encode(from + "|" + to, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(query).openConnection();
		connection.setRequestProperty("Referer", referrer);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(bytes);
		}
		JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
		if (reply.optInt("responseStatus") != 200) {
			throw new Exception("translate: " + reply.optString("responseDetails"));
		}
		return reply.getJSONObject("responseData").getString("translatedText");
	}
}
