package de.welvalor.telnet;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Telnet protocol handler (RFC 854, 855): separates the data read from the host from the
 * telnet commands in it and answers the option negotiation. Subclasses tell the terminal type
 * and window size and take the replies that go back to the host through write().
 */
public abstract class TelnetProtocolHandler {

	/** telnet commands */
	public final static int SE = 240, SB = 250, WILL = 251, WONT = 252, DO = 253, DONT = 254,
			IAC = 255, EOR = 239;

	/** telnet options */
	public final static int TELOPT_ECHO = 1, TELOPT_SGA = 3, TELOPT_TTYPE = 24, TELOPT_EOR = 25,
			TELOPT_NAWS = 31;

	/** terminal type subnegotiation: IS and SEND */
	private final static int TTYPE_IS = 0, TTYPE_SEND = 1;

	/** parser states */
	private final static int STATE_DATA = 0, STATE_IAC = 1, STATE_OPTION = 2, STATE_SB = 3,
			STATE_SB_IAC = 4;

	/** the fed bytes that are not yet worked through */
	private byte[] input = new byte[0];

	private int pos;

	private int state;

	/** the command (WILL, WONT, DO, DONT) whose option byte comes next */
	private int command;

	/** the bytes of the current subnegotiation */
	private ByteArrayOutputStream sub = new ByteArrayOutputStream();

	/** the last reply sent per option, so a request already agreed is not answered again */
	private int[] sentLocal = new int[256], sentRemote = new int[256];

	/** get the current terminal type */
	public abstract String getTerminalType();

	/** get the current window size */
	public abstract Dimension getWindowSize();

	/** set the local echo on or off */
	public abstract void setLocalEcho(boolean echo);

	/** notify about an end of record from the host */
	public abstract void notifyEndOfRecord();

	/** send data to the host */
	public abstract void write(byte[] b) throws IOException;

	/**
	 * Resets the negotiation to default values, for a new connection.
	 */
	public void reset() {
		input = new byte[0];
		pos = 0;
		state = STATE_DATA;
		sub.reset();
		sentLocal = new int[256];
		sentRemote = new int[256];
	}

	/**
	 * Takes the n bytes just read from the host, behind those not yet worked through.
	 */
	public void inputfeed(byte[] b, int n) {
		byte[] rest = new byte[input.length - pos + n];
		System.arraycopy(input, pos, rest, 0, input.length - pos);
		System.arraycopy(b, 0, rest, input.length - pos, n);
		input = rest;
		pos = 0;
	}

	/**
	 * Works through the fed bytes: telnet commands are answered, plain data is copied to b.
	 *
	 * @return the count of data bytes in b, 0 if called again it has more to work through, -1
	 *         if it needs more input
	 */
	public int negotiate(byte[] b) throws IOException {
		int count = 0;
		while (pos < input.length && count < b.length) {
			int c = input[pos++] & 0xff;
			switch (state) {
			case STATE_DATA:
				if (c == IAC) {
					state = STATE_IAC;
				} else {
					b[count++] = (byte) c;
				}
				break;
			case STATE_IAC:
				state = STATE_DATA;
				if (c == IAC) {
					b[count++] = (byte) c;
				} else if (c >= WILL && c <= DONT) {
					command = c;
					state = STATE_OPTION;
				} else if (c == SB) {
					sub.reset();
					state = STATE_SB;
				} else if (c == EOR) {
					notifyEndOfRecord();
				}
				break;
			case STATE_OPTION:
				state = STATE_DATA;
				handleOption(command, c);
				break;
			case STATE_SB:
				if (c == IAC) {
					state = STATE_SB_IAC;
				} else {
					sub.write(c);
				}
				break;
			case STATE_SB_IAC:
				if (c == SE) {
					state = STATE_DATA;
					handleSubnegotiation(sub.toByteArray());
				} else {
					state = STATE_SB;
					sub.write(c);
				}
				break;
			}
		}
		if (count > 0) {
			return count;
		}
		return pos < input.length ? 0 : -1;
	}

	/**
	 * Answers an option request: WILL/WONT are answered DO/DONT, DO/DONT are answered WILL/WONT.
	 */
	private void handleOption(int command, int option) throws IOException {
		int reply;
		if (command == DO) {
			reply = option == TELOPT_TTYPE || option == TELOPT_NAWS ? WILL : WONT;
		} else if (command == DONT) {
			reply = WONT;
		} else if (command == WILL) {
			reply = option == TELOPT_ECHO || option == TELOPT_SGA || option == TELOPT_EOR ? DO
					: DONT;
			if (option == TELOPT_ECHO) {
				setLocalEcho(false);
			}
		} else {
			reply = DONT;
			if (option == TELOPT_ECHO) {
				setLocalEcho(true);
			}
		}
		int[] sent = reply == WILL || reply == WONT ? sentLocal : sentRemote;
		if (sent[option] != reply) {
			sent[option] = reply;
			write(new byte[] { (byte) IAC, (byte) reply, (byte) option });
		}
		if (command == DO && option == TELOPT_NAWS) {
			Dimension size = getWindowSize();
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			sb.write(size.width >> 8);
			sb.write(size.width);
			sb.write(size.height >> 8);
			sb.write(size.height);
			writeSubnegotiation(TELOPT_NAWS, sb.toByteArray());
		}
	}

	/**
	 * Answers a subnegotiation: SB TERMINAL-TYPE SEND gets IS and the terminal type.
	 */
	private void handleSubnegotiation(byte[] sb) throws IOException {
		if (sb.length >= 2 && (sb[0] & 0xff) == TELOPT_TTYPE && sb[1] == TTYPE_SEND) {
			byte[] type = getTerminalType().getBytes();
			byte[] is = new byte[type.length + 1];
			is[0] = TTYPE_IS;
			System.arraycopy(type, 0, is, 1, type.length);
			writeSubnegotiation(TELOPT_TTYPE, is);
		}
	}

	private void writeSubnegotiation(int option, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(IAC);
		b.write(SB);
		b.write(option);
		b.writeBytes(escape(data));
		b.write(IAC);
		b.write(SE);
		write(b.toByteArray());
	}

	/** doubles each IAC byte, so it goes to the host as data */
	private static byte[] escape(byte[] buf) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < buf.length; i++) {
			b.write(buf[i]);
			if ((buf[i] & 0xff) == IAC) {
				b.write(IAC);
			}
		}
		return b.toByteArray();
	}

	/**
	 * Sends user data to the host through write(), with IAC bytes doubled.
	 */
	public void transpose(byte[] buf) throws IOException {
		write(escape(buf));
	}
}
