/*
 * Drives TelnetProtocolHandler through an anonymous subclass that records every reply in sent and
 * keeps the last echo setting. It also reports a vt320 terminal of 80 by 24. The tests check both
 * the data negotiate gives back and the exact reply bytes.
 */
package de.welvalor.telnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class TelnetProtocolHandlerTest {

	private static final int IAC = 255, SB = 250, SE = 240, WILL = 251, WONT = 252, DO = 253,
			DONT = 254, ECHO = 1, TTYPE = 24, NAWS = 31;

	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	private Boolean echo;

	private final TelnetProtocolHandler handler = new TelnetProtocolHandler() {
		public String getTerminalType() {
			return "vt320";
		}

		public Dimension getWindowSize() {
			return new Dimension(80, 24);
		}

		public void setLocalEcho(boolean localEcho) {
			echo = localEcho;
		}

		public void notifyEndOfRecord() {
		}

		public void write(byte[] b) {
			sent.writeBytes(b);
		}
	};

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	/** feeds the bytes and returns the data that negotiate gives back */
	private String feed(int... values) throws IOException {
		handler.inputfeed(bytes(values), values.length);
		StringBuilder data = new StringBuilder();
		byte[] b = new byte[64];
		int n;
		// negotiate returns 0 when it still has bytes but no data yet, so the loop runs until -1,
		// when every fed byte is consumed.
		while ((n = handler.negotiate(b)) >= 0) {
			data.append(new String(b, 0, n, "ISO-8859-1"));
		}
		return data.toString();
	}

	@Test
	public void answersTerminalTypeAndWindowSize() throws IOException {
		assertEquals("", feed(IAC, DO, TTYPE, IAC, SB, TTYPE, 1, IAC, SE, IAC, DO, NAWS));
		// NAWS sends width and height as two bytes each, high byte first: 80 becomes 0, 80 and 24
		// becomes 0, 24.
		assertArrayEquals(bytes(IAC, WILL, TTYPE, IAC, SB, TTYPE, 0, 'v', 't', '3', '2', '0', IAC, SE,
				IAC, WILL, NAWS, IAC, SB, NAWS, 0, 80, 0, 24, IAC, SE), sent.toByteArray());
	}

	@Test
	public void answersEchoAndRefusesOtherOptions() throws IOException {
		feed(IAC, WILL, ECHO);
		assertEquals(false, echo);
		feed(IAC, WONT, ECHO);
		assertEquals(true, echo);
		// Option 5 is accepted neither locally nor remotely, so DO gets WONT and WILL gets DONT.
		feed(IAC, DO, 5, IAC, WILL, 5);
		assertArrayEquals(bytes(IAC, DO, ECHO, IAC, DONT, ECHO, IAC, WONT, 5, IAC, DONT, 5),
				sent.toByteArray());
	}

	@Test
	public void givesBackDataAcrossSplitCommandsAndDoubledIac() throws IOException {
		assertEquals("a\u00ffb", feed('a', IAC, IAC, 'b', IAC));
		// The IAC that ended the previous feed is still in the parser state, so DO TTYPE completes
		// it here and the single WILL TTYPE reply follows.
		assertEquals("c", feed(DO, TTYPE, 'c'));
		assertArrayEquals(bytes(IAC, WILL, TTYPE), sent.toByteArray());
	}

	@Test
	public void transposeDoublesIac() throws IOException {
		handler.transpose(bytes('x', IAC, '\r', '\n'));
		assertArrayEquals(bytes('x', IAC, IAC, '\r', '\n'), sent.toByteArray());
	}
}
