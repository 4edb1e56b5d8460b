package de.welvalor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the hosts the telnet programs log into (a Windows telnet server, network
 * elements), which can't be had here. A small telnet server: it asks for the terminal type and
 * window size, prompts for login and password, checks the pair it was started with, then runs
 * each line it receives through the system shell and writes back the command's output and the
 * prompt.
 * <p>
 * Usage: TelnetHost port user password prompt
 */
public class TelnetHost implements Runnable {

	private static final int IAC = 255, SB = 250, WILL = 251, DONT = 254, WONT = 252, DO = 253, SE = 240,
			TTYPE = 24, NAWS = 31;

	private final ServerSocket server;

	private final String user, password, prompt;

	public TelnetHost(int port, String user, String password, String prompt) throws IOException {
		this.server = new ServerSocket(port);
		this.user = user;
		this.password = password;
		this.prompt = prompt;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** accepts connections until closed, each served in a thread of its own */
	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread(() -> {
					try (socket) {
						serve(socket.getInputStream(), socket.getOutputStream());
					} catch (IOException e) {
						// the client went away
					}
				}).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(InputStream in, OutputStream out) throws IOException {
		out.write(new byte[] { (byte) IAC, (byte) DO, TTYPE, (byte) IAC, (byte) DO, NAWS });
		readLine(in, out, true);
		while (true) {
			write(out, "login: ");
			String u = readLine(in, out);
			write(out, "Password: ");
			String p = readLine(in, out);
			if (u == null || p == null) {
				return;
			}
			if (u.equals(user) && p.equals(password)) {
				break;
			}
			write(out, "Login incorrect\r\n");
		}
		write(out, prompt);
		String line;
		while ((line = readLine(in, out)) != null) {
			Process process = new ProcessBuilder("sh", "-c", line).redirectErrorStream(true).start();
			InputStream output = process.getInputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = output.read(b)) > 0) {
				write(out, new String(b, 0, n).replace("\n", "\r\n"));
			}
			write(out, prompt);
		}
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes());
		out.flush();
	}

	private static String readLine(InputStream in, OutputStream out) throws IOException {
		return readLine(in, out, false);
	}

	/**
	 * Reads a line of data, without CR and LF; telnet commands are skipped, a WILL TERMINAL-TYPE
	 * is answered with SB TERMINAL-TYPE SEND. While negotiating, it returns once the client told
	 * its terminal type or refused to.
	 */
	private static String readLine(InputStream in, OutputStream out, boolean negotiating)
			throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == IAC) {
				int command = in.read();
				int option = command >= SB && command < IAC ? in.read() : 0;
				if (command == SB) {
					int prev = 0;
					while ((c = in.read()) != -1 && !(prev == IAC && c == SE)) {
						prev = c == IAC && prev == IAC ? 0 : c;
					}
					if (negotiating && option == TTYPE) {
						return "";
					}
				} else if (command == WILL && option == TTYPE) {
					out.write(new byte[] { (byte) IAC, (byte) SB, TTYPE, 1, (byte) IAC, (byte) SE });
				} else if (command == WONT && option == TTYPE && negotiating) {
					return "";
				} else if (command == IAC) {
					line.write(IAC);
				}
			} else if (c == '\n') {
				return line.toString();
			} else if (c != '\r') {
				line.write(c);
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		new TelnetHost(Integer.parseInt(args[0]), args[1], args[2], args[3]).run();
	}
}
