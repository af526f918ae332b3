/*
 * Reuses the introduction screen, swapping only the title and the text resource.
 */
package com.miraro.newclient2;

/**
 * The privacy policy (text of R.string.policy_text).
 */
public class policy extends introduction {

	public policy() {
		title = "Privacy Policy";
		text = R.string.policy_text;
	}
}
