package de.welvalor.ssh;

import de.welvalor.jta.Wrapper;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * <p>
 * This class provides the basic commands to communicate with an SSH host. The
 * TCP connection is opened by Wrapper.connect; login runs the SSH handshake
 * over that connection and opens a shell whose streams become the Wrapper's
 * input and output streams.
 * </p>
 */
public class SshWrapper extends Wrapper {

    /** the SSH session running over the Wrapper's socket */
    protected Session session;

    /** the shell channel of the session */
    protected ChannelShell channel;

    public SshWrapper() {
    }

    /**
     * runs the SSH handshake over the open connection, authenticates the local
     * user with the password and opens a shell.
     *
     * @param pwd
     *            the password
     * @throws IOException
     *             on connection errors or a wrong password
     */
    public void login(String pwd) throws IOException {
        try {
            // as the ssh command does, the local user name logs in
            session = new JSch().getSession(System.getProperty("user.name"),
                    socket.getInetAddress().getHostAddress(), socket.getPort());
            // hand the already open socket and its streams to the session
            session.setSocketFactory(new SocketFactory() {
                public Socket createSocket(String h, int p) {
                    return socket;
                }

                public InputStream getInputStream(Socket s) {
                    return in;
                }

                public OutputStream getOutputStream(Socket s) {
                    return out;
                }
            });
            session.setPassword(pwd.getBytes());
            // lab hosts: unknown host keys are accepted
            session.setConfig("StrictHostKeyChecking", "no");
            session.setDaemonThread(true);
            session.connect();

            channel = (ChannelShell) session.openChannel("shell");
            InputStream channelIn = channel.getInputStream();
            OutputStream channelOut = channel.getOutputStream();
            channel.connect();
            in = channelIn;
            out = channelOut;
        } catch (JSchException e) {
            throw new IOException("ssh login failed: " + e.getMessage(), e);
        }
    }

    /**
     * send a command to the host.
     *
     * @param cmd
     *            the command
     * @return the result string, or null if no prompt is set
     */
    public String send(String cmd) throws IOException {
        out.write((cmd + "\n").getBytes());
        out.flush();

        if (getPrompt() != null) {
            String rs = waitfor(getPrompt());
            return rs + EndRecve();
        } else {
            return null;
        }
    }

    /**
     * reads the output of the shell channel.
     *
     * @return read bytes, -1 at the end of the stream
     */
    public int read(byte[] b) throws IOException {
        return in.read(b);
    }
}
