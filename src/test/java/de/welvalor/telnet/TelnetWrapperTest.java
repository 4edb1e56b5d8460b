/*
 * Exercises TelnetWrapper against a telnet server run on a daemon thread with user administrator,
 * password password and prompt ">". Other tests use scripted ServerSockets. The shared host serves
 * most tests on a free port. play scripts a host that writes each text after reading one line or
 * word and records what it read. That lets tests check what login answers to a password prompt and
 * a TERM question, and how send treats a --More-- pager.
 */
package de.welvalor.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.welvalor.jta.Wrapper;
import de.welvalor.stubs.TelnetHost;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TelnetWrapperTest {

	private static TelnetHost host;

	@BeforeClass
	public static void startHost() throws IOException {
		host = start(0);
	}

	@AfterClass
	public static void stopHost() throws IOException {
		host.close();
	}

	/**
	 * The thread is a daemon, so a host that is never closed does not keep the JVM running.
	 */
	private static TelnetHost start(int port) throws IOException {
		TelnetHost telnetHost = new TelnetHost(port, "administrator", "password", ">");
		Thread thread = new Thread(telnetHost);
		thread.setDaemon(true);
		thread.start();
		return telnetHost;
	}

	private static TelnetWrapper connect(int port) throws IOException {
		TelnetWrapper telnet = new TelnetWrapper();
		telnet.connect("127.0.0.1", port);
		return telnet;
	}

	@Test
	public void mainListsTheDirectoryOfThisMachine() throws IOException {
		// A second host listens on port 23 for main, which finds it through the telnet.host
		// property. System.out is restored and that host closed in finally even if main throws.
		TelnetHost onPort23 = start(23);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("telnet.host", "127.0.0.1");
		try {
			System.setOut(new PrintStream(printed));
			TelnetWrapper.main(new String[0]);
		} finally {
			System.setOut(stdout);
			onPort23.close();
		}
		assertTrue(printed.toString().contains("pom.xml"));
	}

	@Test
	public void loginThenSendGivesTheOutputInParts() throws IOException {
		TelnetWrapper telnet = connect(host.getPort());
		telnet.login("administrator", "password", ">");
		// getLoginInfo keeps the text shown during login, so it must hold both the login and
		// password prompts.
		assertTrue(telnet.getLoginInfo().contains("login:"));
		assertTrue(telnet.getLoginInfo().contains("Password:"));
		telnet.setPrompt(">");
		// The sleep makes the host send the output in parts. The result must still hold both lines
		// and the prompt, with no NUL bytes.
		String rs = telnet.send("echo one; sleep 0.3; echo $((6*7))");
		assertTrue(rs, rs.contains("one\r\n42\r\n>"));
		assertFalse(rs.contains("\0"));
		telnet.disconnect();
		assertFalse(telnet.isAlive());
	}

	@Test
	public void loginMReachesTheShell() throws IOException {
		TelnetWrapper telnet = connect(host.getPort());
		telnet.loginM("administrator", "password");
		// loginM takes no prompt, so the test waits for ">" itself.
		assertTrue(telnet.waitfor(">").endsWith(">"));
	}

	@Test
	public void sentCruCommReturnsTheOutput() {
		String rs = new TelnetWrapper().sentCruComm("127.0.0.1", host.getPort(), "administrator",
				"password", ">", "echo $((6*7))");
		assertTrue(rs, rs.contains("42"));
	}

	@Test
	public void theEmulationWritesToTheHost() throws IOException {
		TelnetWrapper telnet = new TelnetWrapper();
		telnet.init();
		telnet.connect("127.0.0.1", host.getPort());
		assertEquals("vt320", telnet.getTelnet1().getTerminalType());
		assertEquals(new Dimension(80, 24), telnet.getTelnet1().getWindowSize());
		telnet.login("administrator", "password", ">");
		// With local echo on, what the emulation writes also lands on its screen, so row 0 starts
		// with the command. With echo off, row 1 must not show the second command.
		telnet.getTelnet1().setLocalEcho(true);
		telnet.getEmulation().write("echo $((6*7))\n".getBytes());
		assertTrue(telnet.waitfor(">").contains("42"));
		assertTrue(new String(telnet.getEmulation().getScreen()[0]).startsWith("echo $((6*7))"));
		telnet.getTelnet1().setLocalEcho(false);
		telnet.getEmulation().write("echo 7\n".getBytes());
		assertTrue(telnet.waitfor(">").contains("7"));
		assertFalse(new String(telnet.getEmulation().getScreen()[1]).contains("echo 7"));
	}

	@Test
	public void read1GivesTheDataOnce() throws IOException {
		try (ServerSocket server = new ServerSocket(0)) {
			TelnetWrapper telnet = connect(server.getLocalPort());
			try (Socket socket = server.accept()) {
				// A doubled IAC is the telnet escape for data byte 255, so read1 must give back
				// one 0xff between a and b.
				socket.getOutputStream().write(new byte[] { 'a', (byte) TelnetProtocolHandler.IAC, (byte) TelnetProtocolHandler.IAC, 'b' });
			}
			byte[] b = new byte[64];
			assertEquals("a\u00ffb", new String(b, 0, telnet.read1(b), "ISO-8859-1"));
		}
	}

	@Test
	public void sendEndsTheLineForTheDevice() throws IOException {
		try (ServerSocket server = new ServerSocket(0)) {
			TelnetWrapper telnet = connect(server.getLocalPort());
			Socket socket = server.accept();
			// With the Windows device flag on, the line ends in \r\n, and send returns null here
			// with no prompt set. With the flag off it ends in \n. The seven bytes read are both
			// commands together.
			telnet.setWindowsDevice(true);
			assertNull(telnet.send("ls"));
			telnet.setWindowsDevice(false);
			telnet.send("ls");
			assertEquals("ls\r\nls\n", new String(socket.getInputStream().readNBytes(7)));
		}
	}

	/** plays a host that shows each text after it read a line or a space, and returns the lines */
	private static List<String> play(ServerSocket server, String... texts) {
		List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		Thread player = new Thread(() -> {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				for (int i = 0; i < texts.length; i++) {
					StringBuilder line = new StringBuilder();
					// The first text is written before anything is read. Each later one waits for
					// input ending in a newline, a space or end of stream, and the trimmed input
					// is recorded.
					for (int c = i > 0 ? in.read() : '\n'; c != '\n' && c != ' ' && c != -1; c = in.read()) {
						line.append((char) c);
					}
					if (i > 0) {
						lines.add(line.toString().trim());
					}
					socket.getOutputStream().write(texts[i].getBytes());
				}
				// Draining until the client closes keeps the socket open for the rest of the test.
				while (in.read() != -1) {
				}
			} catch (IOException e) {
				// the test is over
			}
		});
		player.setDaemon(true);
		player.start();
		return lines;
	}

	@Test(timeout = 30000)
	public void loginWithPasswordAnswersThePromptAndTheTermQuestion() throws IOException {
		try (ServerSocket server = new ServerSocket(0)) {
			List<String> lines = play(server, "Password: ", "$ ");
			TelnetWrapper telnet = connect(server.getLocalPort());
			telnet.login("secret");
			telnet.waitfor("$");
			assertEquals(List.of("secret"), lines);
		}
		try (ServerSocket server = new ServerSocket(0)) {
			List<String> lines = play(server, "Password: ", "TERM = (vt100) ", "$ ");
			connect(server.getLocalPort()).login("secret", "$");
			// The TERM question gets an empty answer, recorded as "" after trimming.
			assertEquals(List.of("secret", ""), lines);
		}
	}

	/**
	 * The host reads the password line and hangs up without any prompt, so login must end in
	 * IOException within the timeout.
	 */
	@Test(timeout = 30000, expected = IOException.class)
	public void loginWithPasswordFailsWhenTheHostHangsUp() throws IOException {
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write("Password: ".getBytes());
					new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
				} catch (IOException e) {
					// the test is over
				}
			}).start();
			connect(server.getLocalPort()).login("secret", "$");
		}
	}

	@Test
	public void outputThatSaysMoreIsNotAnsweredAsAPager() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			List<String> lines = play(server, "more.txt\r\n", "more.txt\r\n$ ", "stray\r\n$ ");
			TelnetWrapper telnet = connect(server.getLocalPort());
			// The sleep lets the first text arrive, so EndRecv returns it before send.
			Thread.sleep(200);
			assertEquals("more.txt\r\n", telnet.EndRecv());
			telnet.setPrompt("$");
			assertTrue(telnet.send("cmd").contains("more.txt"));
			// Output that merely contains "more" must not be answered as a pager: cmd is the only
			// line the host reads.
			assertEquals(List.of("cmd"), lines);
		}
	}

	@Test
	public void aMorePagerIsAnswered() throws IOException {
		try (ServerSocket server = new ServerSocket(0)) {
			// The empty first text shows nothing until cmd arrives. After the --More-- page the
			// host waits for input, and send must answer it to get "two" and the prompt.
			play(server, "", "one\r\n--More--", "two\r\n$ ");
			TelnetWrapper telnet = connect(server.getLocalPort());
			telnet.setPrompt("$");
			assertTrue(telnet.send("cmd").contains("two"));
		}
	}

	@Test
	public void matchTellsWhetherASearchTextOccurs() {
		// match is true when any of the search texts occurs in the text.
		assertTrue(Wrapper.match(new String[] { "$", ">" }, "c:\\>"));
		assertFalse(Wrapper.match(new String[] { "$" }, "c:\\>"));
		assertTrue(Wrapper.match(new String[] { "Login:" }, "Login: "));
	}

	@Test
	public void thePipePairCarriesWhatIsWritten() throws IOException {
		MyPipedOutPutStream out = new MyPipedOutPutStream();
		// Writing and then reading on one thread works only while the data fits in the pipe's
		// buffer.
		MyPipedInputStream in = new MyPipedInputStream(out);
		out.write("abc".getBytes());
		assertEquals("abc", new String(in.readNBytes(3)));
	}
}
