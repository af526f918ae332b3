/*
 * Reuses introduction, setting in the constructor the title and text fields it inherits.
 */
package com.miraro.newclient2;

/**
 * The terms of use (text of R.string.terms_text).
 */
public class terms extends introduction {

	public terms() {
		title = "Terms of use";
		text = R.string.terms_text;
	}
}
