package de.welvalor.stubs;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;

/**
 * Stand-in for the hosts and devices the SSH example logs into, which can't
 * be had here. It accepts one user and password and gives each session a shell
 * that prompts with "$ " and runs every line it receives through the system
 * shell, answering with the command's real output.
 */
public class SshHost {

    /**
     * starts the server.
     *
     * @param port
     *            the port to listen on, 0 for a free one (see getPort())
     * @param user
     *            the user to accept
     * @param password
     *            the password to accept
     * @return the running server, to be stopped with stop()
     */
    public static SshServer start(int port, String user, String password) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
                Paths.get(System.getProperty("java.io.tmpdir"), "sshhost-hostkey.ser")));
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        sshd.setShellFactory(channel -> new Shell());
        sshd.start();
        return sshd;
    }

    /** a shell running each received line with "sh -c" */
    static class Shell implements Command, Runnable {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        public void setInputStream(InputStream in) { this.in = in; }
        public void setOutputStream(OutputStream out) { this.out = out; }
        public void setErrorStream(OutputStream err) { }
        public void setExitCallback(ExitCallback exit) { this.exit = exit; }

        public void start(ChannelSession channel, Environment env) {
            Thread t = new Thread(this, "SshHost shell");
            t.setDaemon(true);
            t.start();
        }

        public void destroy(ChannelSession channel) throws IOException {
            in.close();
        }

        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                prompt();
                String line;
                while ((line = reader.readLine()) != null) {
                    Process p = new ProcessBuilder("sh", "-c", line).redirectErrorStream(true).start();
                    p.getOutputStream().close();
                    p.getInputStream().transferTo(out);
                    p.waitFor();
                    prompt();
                }
                exit.onExit(0);
            } catch (Exception e) {
                exit.onExit(1, String.valueOf(e));
            }
        }

        private void prompt() throws IOException {
            out.write("$ ".getBytes());
            out.flush();
        }
    }

    /**
     * starts the server and keeps it running.
     *
     * @param args
     *            port password [user]
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: SshHost port password [user]");
            System.exit(2);
        }
        String user = args.length > 2 ? args[2] : System.getProperty("user.name");
        SshServer sshd = start(Integer.parseInt(args[0]), user, args[1]);
        System.out.println("SshHost listening on port " + sshd.getPort() + " for user " + user);
        Thread.currentThread().join();
    }
}
