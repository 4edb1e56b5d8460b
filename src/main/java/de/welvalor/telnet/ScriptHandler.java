package de.welvalor.telnet;

/**
 * Looks for a text in the output read from the host.
 */
public class ScriptHandler {

	/** the text to look for */
	private byte[] match = null;

	/**
	 * Sets the text to look for.
	 */
	public void setup(String match) {
		this.match = match.getBytes();
	}

	/**
	 * Tells whether the text set up occurs in the first length bytes of s.
	 */
	public boolean match(byte[] s, int length) {
		if (match == null) {
			return false;
		}
		for (int i = 0; i + match.length <= length; i++) {
			int j = 0;
			while (j < match.length && s[i + j] == match[j]) {
				j++;
			}
			if (j == match.length) {
				return true;
			}
		}
		return false;
	}
}
