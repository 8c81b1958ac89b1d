/*
 * Holds one typed password and tests it against a single regular expression made of per-rule
 * lookaheads.
 */
package com.garbevia.bestring.datamodel;

import java.util.regex.Pattern;

/**
 * A password typed on the client login screen, checked against the password rules before the
 * login goes ahead.
 */
public class Password {

	/**
	 * At least six characters with no white space, holding a letter, a digit, an upper-case letter
	 * and a character that is neither letter nor digit.
	 */
	private static final Pattern RULES = Pattern.compile(
			"^(?=.*[A-Za-z])(?=.*[0-9])(?=.*[A-Z])(?=.*[^A-Za-z0-9])\\S{6,}$");

	private String pswd = null;

	public void setPswd(String pswd) {
		this.pswd = pswd;
	}

	/**
	 * For example "Secret#1" passes, while "secret#1" (no upper case) and "Secret12" (no special
	 * character) fail. An unset password fails.
	 */
	public boolean validate() {
		// matches() needs the whole text to fit the pattern, so one space anywhere fails, e.g.
		// "Secret #1".
		return pswd != null && RULES.matcher(pswd).matches();
	}
}
