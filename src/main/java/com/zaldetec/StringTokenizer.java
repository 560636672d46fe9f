package com.zaldetec;

import java.util.NoSuchElementException;

/**
 * This is J2ME's version of java.util.StringTokenizer. Every delimiter ends a token, so two
 * adjacent delimiters give an empty token: "a,,b" reads back as "a", "" and "b".
 *
 */
public class StringTokenizer {

	private String text;
	private String delimiters;
	private int pos = 0;

	public StringTokenizer(String text, String delimiters){
		this.text = text;
		this.delimiters = delimiters;
	}

	/**
	 * Returns the text up to the next delimiter, and throws when no token is left.
	 */
	public String nextToken(){
		// pos passes the length only after the token that ends the text: "" gives one empty token,
		// and "a," gives "a" then "".
		if (pos > text.length()) {
			throw new NoSuchElementException();
		}
		int end = pos;
		while (end < text.length() && delimiters.indexOf(text.charAt(end)) < 0) {
			end++;
		}
		String token = text.substring(pos, end);
		// Skips the single delimiter that ended the token, so the next delimiter starts a new,
		// possibly empty, token.
		pos = end + 1;
		return token;
	}

}
