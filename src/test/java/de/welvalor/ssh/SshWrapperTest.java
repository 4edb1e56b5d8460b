/*
 * Runs SshWrapper against an in-process SSH server. The server accepts the local user name,
 * because login always logs in with the user.name property. One test sends ls with prompt "$" and
 * expects output containing pom.xml. The other expects a wrong password to end in IOException.
 */
package de.welvalor.ssh;

import static org.junit.Assert.assertTrue;

import de.welvalor.stubs.SshHost;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;

public class SshWrapperTest {

    private static SshServer host;

    @BeforeClass
    public static void startHost() throws IOException {
        // Port 0 lets the server pick a free port, which getPort reports.
        host = SshHost.start(0, System.getProperty("user.name"), "secret");
    }

    @AfterClass
    public static void stopHost() throws IOException {
        host.stop(true);
    }

    @Test
    public void sendReturnsRealOutput() throws IOException {
        SshWrapper ssh = new SshWrapper();
        ssh.connect("127.0.0.1", host.getPort());
        ssh.login("secret");
        ssh.setPrompt("$");
        String rs = ssh.send("ls");
        assertTrue(rs, rs.contains("pom.xml"));
        ssh.disconnect();
    }

    @Test(expected = IOException.class)
    public void wrongPasswordFails() throws IOException {
        SshWrapper ssh = new SshWrapper();
        ssh.connect("127.0.0.1", host.getPort());
        ssh.login("wrong");
    }
}
