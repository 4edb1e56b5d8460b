/*
 * Runs one SSH session: connects on port 22 to the host named by the ssh.host system property,
 * logs in, sets "$" as prompt, then prints the output of ls.
 */
package de.welvalor.ssh;

import java.io.IOException;

public class SshWrapperExample {
	public static void main(String args[]){
		SshWrapper ssh = new SshWrapper();

		try {
			byte[] buffer = new byte[25600];
			ssh.connect(System.getProperty("ssh.host", "192.168.5.109"),22);
				
			ssh.login("ssh");
			ssh.setPrompt("$");
			System.out.println("after login");
			System.out.println(ssh.send("ls"));
			System.out.println("after login1111");

			System.out.println(new String(buffer));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
