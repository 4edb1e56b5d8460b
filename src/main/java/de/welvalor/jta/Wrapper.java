package de.welvalor.jta;

import de.welvalor.telnet.ScriptHandler;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

public class Wrapper {

    private static final int debug = 0;

    protected ScriptHandler scriptHandler = new ScriptHandler();

    private Thread reader;

    protected InputStream in;

    protected OutputStream out;

    protected Socket socket;

    protected String host;

    protected int port = 23;

    protected Vector script = new Vector();

    private String login;

    private String password;

    private String shellOut;

    private String hostName;

    private int hostPort;

    private boolean isWindowsDevice = false;

    private boolean loginflag = false;

    StringBuffer loginInfo = new StringBuffer();

    public static final byte CTRL_N = 14;
    String[] loginString;

    String[] loginPassword;

    public void connect(String host, int port) throws IOException {
        hostName = host;
        hostPort = port;
        try {
            socket = new Socket(host, port);
            
            socket.setSoTimeout( 900000 );// 15分钟的超时

            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (Exception e) {
            System.err.println("Wrapper: " + e);
            disconnect();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    public void disconnect() throws IOException {
        if (socket != null) {
            if (isAlive()) {
                setPrompt(null);
                send("end test;\r\n");
                send("end test;\r\n");
                send("end test;\r\n");
                send("exit;\r\n");
                send("quit");
                send("exit");
                send("exit");
                send("exit");
                send("exit");
                send("\u0004");
                send("logout");
                byte b[] = new byte[1]; // 发送 character 0x0E
                b[0] = CTRL_N;
                write(b);
                send("closene");
                send("exit");
                send("\u0004");
                send("quit");
            }
            socket.close();
            socket = null;
        }
    }

    public boolean isAlive() {
        try {
            in.available();
            // no exception: socket alive
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void loginM(String user, String pwd) throws IOException {

        String loginWaitString = "";
        String passwordWaitString = "";
        loginflag = true;

        if (login != null && login.length() != 0) {
            loginWaitString = waitfor(login);
        } else {
            if (loginString == null) {
                loginString = new String[3];
                loginString[0] = "login:";
                loginString[1] = "username:";
                loginString[2] = "ENTER USERNAME <";
            }

            loginWaitString = waitfor(loginString);
        }
        send(user);
        System.out.println("the loginWaitString is : " + hostName + "==" + loginWaitString);

        if (password != null && password.length() != 0) {
            passwordWaitString = waitfor(password);
        } else {
            if (loginPassword == null) {
                loginPassword = new String[3];
                loginPassword[0] = "password:";
                loginPassword[1] = "Password for patrol:";
                loginPassword[2] = "ENTER PASSWORD <";
            }

            passwordWaitString = waitfor(loginPassword);
        }

        System.err.println("the passwordWaitString is : " + hostName + "=="
                + passwordWaitString);

        send(pwd);
        loginflag = false;


    }

    public void login(String user, String pwd, String prom) throws IOException {

        String loginWaitString = "";
        String passwordWaitString = "";

        loginflag = true;

        if (login != null && login.length() != 0) {
            loginWaitString = waitfor(login);
        } else {
            if (loginString == null) {
                loginString = new String[4];
                loginString[0] = "login:";
                loginString[1] = "username:";
                loginString[2] = "ENTER USERNAME <";
                loginString[3] = "USERCODE:";
            }

            loginWaitString = waitfor(loginString);
            loginInfo.append(loginWaitString + "\n");
        }

        System.err.println("the loginWaitString is : " + hostName + "=="
                + loginWaitString);
        send(user);
        if (password != null && password.length() != 0) {
            passwordWaitString = waitfor(password);
        } else {
            if (loginPassword == null) {
                loginPassword = new String[4];
                loginPassword[0] = "password:";
                loginPassword[1] = "Password for patrol:";
                loginPassword[2] = "ENTER PASSWORD <";
                loginPassword[3] = "PASSWORD:";
            }

            passwordWaitString = waitfor(loginPassword);
        }

        System.err.println("the passwordWaitString is : " + hostName + "=="
                + passwordWaitString);

        loginInfo.append(passwordWaitString + "\n");

        send(pwd);

        loginflag = false;

        String stringwaitfor = waitfor(prom);
        loginInfo.append(stringwaitfor + "\n");
        shellOut = loginInfo.toString();

    }

    /**
     * writes the command followed by a newline directly to the output stream.
     */
    public void sendLongCom(String comm) throws IOException {
        comm += "\n";
        out.write(comm.getBytes());
    }

    /**
     * waits for the password prompt, sends the password and then waits for
     * the given prompt.
     */
    public void login(String pwd, String prom) throws IOException {
        loginflag = true;

        if (password != null && password.length() != 0) {
            waitfor(password);
        } else {
            if (loginPassword == null) {
                loginPassword = new String[3];
                loginPassword[0] = "password:";
                loginPassword[1] = "Password for patrol:";
                loginPassword[2] = "ENTER PASSWORD <";
            }

            waitfor(loginPassword);
        }

        send(pwd);

        String wString = loginWaitfor(prom);
        if (wString == null) {
            throw new IOException("connection closed before the prompt " + prom);
        }

        loginflag = false;
    }

    /**
     * waits for the password prompt and sends the password.
     */
    public void login(String pwd) throws IOException {
        loginflag = true;

        if (password != null && password.length() != 0) {
            waitfor(password);
        } else {
            if (loginPassword == null) {
                loginPassword = new String[3];
                loginPassword[0] = "password:";
                loginPassword[1] = "Password for patrol:";
                loginPassword[2] = "ENTER PASSWORD <";
            }

            waitfor(loginPassword);
        }

        send(pwd);
        loginflag = false;
    }

    private String prompt = null;

    /**
     * Setter for prompt attribute.
     *
     * @param prompt
     *            prompt to be set.
     */
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /**
     * Return the current prompt string.
     *
     * @return current prompt string.
     */
    public String getPrompt() {
        return prompt;
    }


    public String send(String cmd) throws IOException {
        return null;
    }        

    public String waitfor1(String[] searchElements) throws IOException {
        ScriptHandler[] handlers = new ScriptHandler[searchElements.length];
        for (int i = 0; i < searchElements.length; i++) {
            handlers[i] = new ScriptHandler();
            searchElements[i] = searchElements[i].toLowerCase();
            handlers[i].setup(searchElements[i]);
        }// 设置匹配的字符串

        byte[] b1 = new byte[1024 * 10];

        int n = 0;

        StringBuffer ret = new StringBuffer();

        shellOut = null;
        System.out.println("the current shell out is : ===");
        int k = 0;
        while (n >= 0) {
            System.out
            .println("==================================strat=============================="
                    + n);
            n = read(b1);
            System.out
            .println("==================================end=============================="
                    + n);
            if (n > 0) {
                String current = new String(b1, 0, n);

                System.out.println(current);

                ret.append(current);

                shellOut = ret.toString();

                if (in.available() == 0
                        && (shellOut.substring(shellOut.lastIndexOf('\n') + 1).toLowerCase().indexOf("more") != -1
                                || shellOut.toLowerCase().indexOf("显示). . .") != -1
                                || shellOut.toLowerCase().indexOf(
                                        "press any key to continue") != -1 || shellOut
                                        .toLowerCase().indexOf(
                                                "other key to continue...") != -1)) {
                    out.write(" ".getBytes());
                    out.flush();
                }
                if (in.available() == 0
                        && shellOut.toLowerCase().indexOf("press 'h' for help") != -1) {
                    out.write("d".getBytes());
                    k++;
                    out.flush();
                    if (k > 10) {
                        return null;
                    }
                }

                String shellOutTrim = "";

                if (shellOut != null && shellOut.length() > 0) {
                    shellOutTrim = shellOut.trim();
                    shellOutTrim = shellOutTrim.toLowerCase();
                    shellOutTrim = ByteUtil.getInstance().filterWorngString(
                            shellOutTrim);
                }

                for (int i = 0; i < handlers.length; i++) {
                    if (shellOutTrim.length() < 500) {
                        if (handlers[i].match(shellOutTrim.getBytes(),
                                shellOutTrim.getBytes().length)) {
                            if (shellOut.toLowerCase().indexOf("more") != -1) {
                                shellOut = shellOut.replaceAll(
                                        "--[M|m]ore--[^a-zA-Z0-9/\\-\\%_]+", "");
                            }
                            if (shellOut.toLowerCase().indexOf("显示). . .") != -1) {
                                shellOut = shellOut.replace("请按任意键继续(Ctrl+C 中断显示). . .", "");
                            }
                            shellOut = ByteUtil.getInstance().filterWorngString(
                                    shellOut);

                            if (shellOutTrim.length()
                                    - (shellOutTrim
                                            .lastIndexOf(searchElements[i]) + 1 + searchElements[i]
                                            .length()) < 10) {
                                return shellOut;
                            }
                        }
                    } else {
                        if (handlers[i].match(
                                shellOutTrim.substring(
                                        shellOutTrim.length() - 500,
                                        shellOutTrim.length()).getBytes(),
                                        shellOutTrim.substring(
                                                shellOutTrim.length() - 500,
                                                shellOutTrim.length()).getBytes().length)) {
                            if (shellOut.toLowerCase().indexOf("more") != -1) {
                                shellOut = shellOut.replaceAll(
                                        "--[M|m]ore--[^a-zA-Z0-9/\\-\\%_]+", "");
                            }
                            if (shellOut.toLowerCase().indexOf("显示). . .") != -1) {
                                shellOut = shellOut.replace("请按任意键继续(Ctrl+C 中断显示). . .", "");
                            }
                            shellOut = ByteUtil.getInstance().filterWorngString(
                                    shellOut);

                            if (shellOutTrim.length()
                                    - (shellOutTrim
                                            .lastIndexOf(searchElements[i]) + 1 + searchElements[i]
                                            .length()) < 10) {
                                return shellOut;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }
    public static boolean match(String[] searchElements, String out)
    {
        ScriptHandler[] handlers = new ScriptHandler[searchElements.length];
        for (int i = 0; i < searchElements.length; i++) {
            handlers[i] = new ScriptHandler();
            searchElements[i] = searchElements[i].toLowerCase();
            handlers[i].setup(searchElements[i]);
        }// 设置匹配的字符串
           
        for (int i = 0; i < handlers.length; i++) {
            if(handlers[i].match(out.toLowerCase().getBytes(), out.toLowerCase().getBytes().length))
            {
                System.out.println("==============================================");
                return true;
            }
        }
        return false;
    }

    /**
     * reads output from remote application from the input stream until one of
     * the search strings ends the output or a timeout is reached.
     *
     * @param searchElements
     *            the strings to search for in the stream
     * @return the collected output.
     * @throws IOException
     *             on input error.
     */
    public String waitfor(String[] searchElements) throws IOException {
        ScriptHandler[] handlers = new ScriptHandler[searchElements.length];
        for (int i = 0; i < searchElements.length; i++) {
            handlers[i] = new ScriptHandler();
            searchElements[i] = searchElements[i].toLowerCase();
            handlers[i].setup(searchElements[i]);
        }// 设置匹配的字符串

        byte[] b1 = new byte[1024 * 20];

        int n = 0;

        StringBuffer ret = new StringBuffer();
        String current = null;
        shellOut = null;
        long returnTime = 0;
        // till the search string was found
        int k = 0;
        while (true) {

            if (in.available() > 0) {
                if (loginflag) {
                    n = read(b1);
                } else {
                    n = in.read(b1, 0, 1024 * 20);
                }
            }

            if (n > 0) {
                current = new String(b1, 0, n);
                b1 = new byte[1024 * 20];
                ret.append(ByteUtil.getInstance()
                        .filterWorngString( current));
                n = 0;
            }

            shellOut = ret.toString();

            // no new output for a while: collect the rest and return
            if (in.available() <= 0 && k > 1000) {

                String endString = EndRecve();
                ret.append(endString);
                shellOut = ret.toString();
                return shellOut;
            }

            if (returnTime > 12000) {
                String endString = EndRecve();
                ret.append(endString);
                shellOut = ret.toString();
                return shellOut;
            }

            returnTime++;
            k++;

            String shellOutTrim = "";
            if (in.available() > 0) {
                k = 0;
                continue;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            if (in.available() > 0) {
                k = 0;

                if (!loginflag) {
                    continue;
                }
            }
            if (shellOut != null && shellOut.length() > 0) {
                shellOutTrim = shellOut.trim();
                shellOutTrim = shellOutTrim.toLowerCase();
                int length = shellOutTrim.length();
                if (length > 50) {
                    shellOutTrim = shellOutTrim.substring(length - 50,
                            length);
                }
            }

            if (in.available() == 0
                    && (shellOutTrim.substring(shellOutTrim.lastIndexOf('\n') + 1).indexOf("more") != -1
                            || shellOutTrim.indexOf("显示). . .") != -1
                            || shellOutTrim
                            .indexOf("press any key to continue") != -1
                            || shellOutTrim.indexOf("other key to continue...") != -1
                            || shellOutTrim.indexOf("mml>") != -1
                            || shellOutTrim.indexOf("其它键继续...") != -1 || shellOutTrim
                            .indexOf("press <space> to continue") != -1)) {
                out.write(" ".getBytes());
                out.flush();
            }

            if (in.available() == 0
                    && shellOutTrim.indexOf("press 'h' for help") != -1) {
                out.write("d".getBytes());
                k++;
                out.flush();
                if (k > 10) {
                    return null;
                }
            }

            for (int i = 0; i < handlers.length; i++) {
                boolean match = handlers[i].match(shellOutTrim.getBytes(),
                        shellOutTrim.getBytes().length);
                if (match) { // just find the expect
                    if (shellOutTrim.indexOf("more") != -1) {
                        shellOut = shellOut.replaceAll(
                                "--[M|m]ore--[^a-zA-Z0-9/\\-\\%_]+", "");
                    }
                    if (shellOut.toLowerCase().indexOf("显示). . .") != -1) {
                        shellOut = shellOut.replace("请按任意键继续(Ctrl+C 中断显示). . .", "");
                    }

                    if (shellOutTrim.length()
                            - (shellOutTrim.lastIndexOf(searchElements[i]) + searchElements[i]
                                    .length()) == 0) {
                        int available = in.available();
                        if (available <= 0) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // 如果还有数据可读且不在登录过程中，读完剩下的回显信息
                        if (in.available() > 0 && !loginflag) {

                            System.out.println("start EndRecv start the in.available is : "
                                    + in.available());
                            String endString = EndRecve();
                            ret.append(endString);

                        }
                        System.out
                        .println("88888888888888888888888888888********************");
                        System.out.println(in.available());
                        System.out
                        .println("88888888888888888888888888888********************");

                        shellOut = ret.toString();
                        return shellOut;
                    }
                }
            }
        }
    }

    /**
     * reads output from remote application from the input stream until the
     * search string ends the output or a timeout is reached.
     *
     * @param match
     *            the string to search for in the stream
     * @return the collected output.
     * @throws IOException
     *             on input error.
     */
    public String waitfor(String match) throws IOException {

        String[] matches = new String[1];
        matches[0] = match;

        return waitfor(matches);
    }

    public String loginWaitfor(String match) throws IOException {
        String[] searchElements = new String[1];
        searchElements[0] = match;
        ScriptHandler[] handlers = new ScriptHandler[searchElements.length];
        for (int i = 0; i < searchElements.length; i++) {
            handlers[i] = new ScriptHandler();
            searchElements[i] = searchElements[i].toLowerCase();
            handlers[i].setup(searchElements[i]);
        }// 设置匹配的字符串

        byte[] b1 = new byte[1024 * 10];

        int n = 0;

        StringBuffer ret = new StringBuffer();

        shellOut = null;
        System.out.println("the current shell out is : ===");
        while (n >= 0) {
            n = read(b1);
            if (n > 0) {
                String current = new String(b1, 0, n);

                System.out.println(current);

                ret.append(current);

                shellOut = ret.toString();

                if (in.available() == 0
                        && (shellOut.substring(shellOut.lastIndexOf('\n') + 1).toLowerCase().indexOf("more") != -1)) {
                    out.write(" ".getBytes());
                    out.flush();
                }
                if (shellOut.lastIndexOf(")") + 2 == shellOut.length()
                        && shellOut.indexOf("TERM = (") != -1) {

                    this.send("") ;

                }

                String shellOutTrim = "";

                if (shellOut != null && shellOut.length() > 0) {
                    shellOutTrim = shellOut.trim();
                    shellOutTrim = shellOutTrim.toLowerCase();
                    shellOutTrim = ByteUtil.getInstance().filterWorngString(
                            shellOutTrim);
                }

                for (int i = 0; i < handlers.length; i++) {
                    if (shellOutTrim.length() < 50) {
                        if (handlers[i].match(shellOutTrim.getBytes(),
                                shellOutTrim.getBytes().length)) {
                            if (shellOut.toLowerCase().indexOf("more") != -1) {
                                shellOut = shellOut.replaceAll(
                                        "--[M|m]ore--[^a-zA-Z0-9/\\-\\%_]+", "");
                            }
                            shellOut = ByteUtil.getInstance().filterWorngString(
                                    shellOut);
                            System.out.println(shellOutTrim.length()
                                    - (shellOutTrim
                                            .lastIndexOf(searchElements[i]) + 1 + searchElements[i]
                                            .length()));
                            if (shellOutTrim.length()
                                    - (shellOutTrim
                                            .lastIndexOf(searchElements[i]) + 1 + searchElements[i]
                                            .length()) < 10) {

                                if (in.available() > 0) {
                                    n = read(b1);
                                    if (n > 0) {
                                        current = new String(b1, 0, n);
                                    }

                                    ret.append(current);

                                    if (n >= 0) {
                                        ret.append(EndRecve());
                                    }
                                    shellOut = ret.toString();
                                }

                                return shellOut;
                            }
                        }
                    } else {
                        System.out.println(handlers[i].match(
                                shellOutTrim.substring(
                                        shellOutTrim.length() - 50,
                                        shellOutTrim.length()).getBytes(),
                                        shellOutTrim.substring(
                                                shellOutTrim.length() - 50,
                                                shellOutTrim.length()).getBytes().length));
                        if (handlers[i].match(
                                shellOutTrim.substring(
                                        shellOutTrim.length() - 50,
                                        shellOutTrim.length()).getBytes(),
                                        shellOutTrim.substring(
                                                shellOutTrim.length() - 50,
                                                shellOutTrim.length()).getBytes().length)) {
                            if (shellOut.toLowerCase().indexOf("more") != -1) {
                                shellOut = shellOut.replaceAll(
                                        "--[M|m]ore--[^a-zA-Z0-9/\\-\\%_]+", "");
                            }
                            shellOut = ByteUtil.getInstance().filterWorngString(
                                    shellOut);
                            System.out.println(shellOutTrim.length()
                                    - (shellOutTrim
                                            .lastIndexOf(searchElements[i]) + 1 + searchElements[i]
                                            .length()));
                            if (shellOutTrim.length()
                                    - (shellOutTrim
                                            .lastIndexOf(searchElements[i]) + 1 + searchElements[i]
                                            .length()) < 5) {

                                if (in.available() > 0) {
                                    n = read(b1);
                                    if (n > 0) {
                                        current = new String(b1, 0, n);
                                    }

                                    ret.append(current);

                                    if (n >= 0) {
                                        ret.append(EndRecve());
                                    }
                                    shellOut = ret.toString();
                                }

                                return shellOut;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    private byte[] buf = new byte[1024 * 32];

    /**
     * interface read method for getting the remote output. Used for interface
     * emulation.
     *
     * @param b
     *            input buffer
     * @return length of buffer bytes, -1 in case of error or end.
     */
    public int read(byte[] b) throws IOException {
        return -1;

    }

    /**
     * interface write method. Used for interface emulation or if the write
     * behaviour differs to the output stream.
     *
     * @param b
     *            byte array to write
     */
    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    /**
     * interface to provide us with an terminal type.
     *
     * @return terminal type
     */
    public String getTerminalType() {
        return "dumb";
    }

    /**
     * interface to get the current terminal window size.
     *
     * @return window size
     */
    public Dimension getWindowSize() {
        return new Dimension(80, 24);
    }

    /**
     * handle local echo.
     *
     * @param echo
     *            activate local echo
     */
    public void setLocalEcho(boolean echo) {
        // ignored...
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getShellOut() {
        return shellOut;
    }

    public void setShellOut(String shellOut) {
        this.shellOut = shellOut;
    }

    /**
     * @return the loginString
     */
    public String[] getLoginString() {
        return loginString;
    }

    /**
     * @param loginString
     *            the loginString to set
     */
    public void setLoginString(String[] loginString) {
        this.loginString = loginString;
    }

    /**
     * @return the loginPassword
     */
    public String[] getLoginPassword() {
        return loginPassword;
    }

    /**
     * @param loginPassword
     *            the loginPassword to set
     */
    public void setLoginPassword(String[] loginPassword) {
        this.loginPassword = loginPassword;
    }

    public boolean isWindowsDevice() {
        return isWindowsDevice;
    }

    public void setWindowsDevice(boolean isWindowsDevice) {
        this.isWindowsDevice = isWindowsDevice;
    }

    public String EndRecve() throws IOException {
        String rs = "";
        int k = 0;
        int returnTime = 0;
        int n;
        String s;
        StringBuffer sb = new StringBuffer();
        buf = new byte[1024 * 32];
        try {
            while (true) {
                n = -1;
                if (in.available() > 0) {
                    k = 0;
                    n = in.read(buf, 0, 1024 * 32);
                    System.out.println("========================================  n is : "
                            + n);
                    if (n > 0) {
                        s = new String(buf, 0, n);

                        if (s.substring(s.lastIndexOf('\n') + 1).toLowerCase().indexOf("more") != -1) {
                            out.write("                           ".getBytes());
                            out.write("\n".getBytes());
                        }

                        sb.append(s);
                    }

                }

                if (in.available() > 0 || rs == null && rs.length() == 0) {
                    k = 0;
                }
                if (in.available() == 0) {
                    if (k > 100) {
                        break;
                    }
                }
                Thread.sleep(30);
                returnTime++;

                if (returnTime > 60000) {
                    rs = ByteUtil.getInstance().filterWorngString(
                            sb.toString());
                    return rs;
                }
                k++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException();
        }

        rs = ByteUtil.getInstance().filterWorngString(sb.toString());
        return rs;
    }

    /**
     * @return the loginInfo
     */
    public String getLoginInfo() {
        return loginInfo.toString();
    }

    /**
     * @param loginInfo
     *            the loginInfo to set
     */
    public void setLoginInfo(StringBuffer loginInfo) {
        this.loginInfo = loginInfo;
    }

}
