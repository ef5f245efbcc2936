/*
 * Stand-in for the third-party secure password field cn.passguard.PassGuardEdit, which no registry
 * serves: a plain EditText with the members this library calls. It keeps the pattern handed to it
 * and gives the MD5 of the typed text.
 */
package cn.passguard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PassGuardEdit extends EditText {

	private String pattern;

	public PassGuardEdit(Context context) {
		super(context);
	}

	public PassGuardEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The regular expression the typed text must match for getMD5 to give its hash. */
	public void setPattern(String regex) {
		pattern = regex;
	}

	/**
	 * @return the lower-case MD5 hex of the typed text, or "" when the text doesn't match the pattern
	 */
	public String getMD5() {
		String text = getText().toString();
		if (pattern != null && !text.matches(pattern)) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
