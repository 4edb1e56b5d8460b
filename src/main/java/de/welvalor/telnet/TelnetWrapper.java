package de.welvalor.telnet;

import de.welvalor.jta.ByteUtil;
import de.welvalor.jta.Common;
import de.welvalor.jta.Wrapper;
import de.welvalor.terminal.SwingTerminal;
import de.welvalor.terminal.vt320;

import java.awt.Dimension;
import java.io.IOException;

/**
 * <p>
 * This class should provide the basic commands to communicate with the telnet
 * client. It uses the Wrapper class as basic class to reuse the code of all the
 * other protocol communication classes.
 * </p>
 */
public class TelnetWrapper extends Wrapper {

    /**
     * debugging switch
     */
    private static final int debug = 0;// 0:false 1:true
    /**
     * Default handler: reports a fixed vt320 terminal of 80x25, and its write sends negotiation
     * replies straight to the connection's output stream.
     */
    protected TelnetProtocolHandler handler = new TelnetProtocolHandler() {

	/**
	 * get the current terminal type
	 */
	public String getTerminalType() {
	    return "vt320";
	}

	/**
	 * get the current window/terminal size
	 */
	public Dimension getWindowSize() {
	    return new Dimension(80, 25);
	}

	/**
	 * Change the local echo (not supported)
	 * 
	 * @param echo
	 *            do we have echo
	 */
	public void setLocalEcho(boolean echo) {
	}

	/**
	 * This method will be called for all data that needs to get back to the
	 * other side.
	 * 
	 * @param b
	 *            data to send to the remote side
	 */
	public void write(byte b[]) throws IOException {
	    TelnetWrapper.this.out.write(b);
	}

	/**
	 * Notify change in End Of Record support (ignored)
	 */
	public void notifyEndOfRecord() {
	}
    };
    public TelnetProtocolHandler getHandler() {
		return handler;
	}
    private MyPipedOutPutStream pipeout=null;
    private MyPipedInputStream pipein=null;
    {
    	try {
    		pipeout = new MyPipedOutPutStream();
    		pipein = new MyPipedInputStream(pipeout);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    }

    Common setup;

    /**
     * Construct the telnet wrapper
     */
    public TelnetWrapper() {
	super();
    }

    /**
     * Connect to the host and initialize the telnet negotiation
     * 
     * @param host
     *            the host to connect to
     * @param port
     *            the port to connect to
     */
    public void connect(String host, int port) throws IOException {
	System.out.println("------------------TelnetWrapper.connect-------before----------");
	// The handler is reset only after the socket is up, so every connection starts negotiation
	// from default values.
	super.connect(host, port);
	System.out.println("------------------TelnetWrapper.connect-------after----------");
	// set default values used by this protocol handler
	handler.reset();

    }

    /**
     * send a command to the host.
     * 
     * @param cmd
     *            the command
     * @return the result string
     */
    public String send(String cmd) throws IOException {
	byte[] arr=null;
	// Windows devices get CRLF, others LF; "ls" becomes "ls\r\n" (4 bytes) or "ls\n" (3 bytes).
	if(super.isWindowsDevice()){
		arr = (cmd + "\r\n").getBytes();
	}else{
		arr = (cmd + "\n").getBytes();
	}
	
	// send command
	try{
		handler.transpose(arr);
	}catch(Exception e){
		throw new IOException();
	}
	
	// Without a prompt, send does not wait for output and returns null.
	if (getPrompt() != null) {
	    String rs=waitfor(getPrompt());
	    // Output arriving after the prompt is drained and appended, so trailing text is not left
	    // for the next command.
	    String end=this.EndRecv();
	    rs=rs+end;
	    return rs;
	} else {
	    return null;
	}
    }

    /**
     * override Wrapper's read to add telnet negotiation.
     * <p>
     * <em>Attention</em> this class processes all control information. Still
     * there might be(TM) control sequences, which get through this. Thus few
     * ESC sequences or similar will still be reported back from this method.
     * 
     * @return read bytes
     */
    public int read(byte b[]) throws IOException {
	// negotiate returns a positive data count, 0 to be called again, or a negative value once it
	// needs more input.
	int n;
	// first process the data that is already there
	do {
	    n = handler.negotiate(b);
	    if (n > 0) {
		return n;
	    }
	} while (n == 0);

	while (n <= 0) {
	    // if no data type read, we will see if the handler is
	    // willing to read again, and if so, try again
	    do {
		n = handler.negotiate(b);
		if (n > 0) {
		    return n;
		}
	    } while (n == 0);
	    // then do the read
	    n = in.read(b);
	    if (n < 0) {
		return n;
	    }
	    handler.inputfeed(b, n);
	    n = handler.negotiate(b);
	}

	return n;
    }
    /**
     * Unlike read, this returns 0 rather than a negative value when the fed bytes produce no data.
     */
    public int read1(byte b[]) throws IOException {
		int n;
		
		// look if we have to negotiate
		do {
		    n = handler.negotiate(b);
		    if (n > 0) {
			return n;
		    }
		} while (n == 0);
		// then do the read
		n = in.read(b);
		if (n <= 0) {
		    return n;
		}
		handler.inputfeed(b, n);
		do {
		    n = handler.negotiate(b);
		    // negotiation data -> send to remote
		    if (n > 0) {
			return n;
		    }
		} while (n != -1);
		
		return 0;
	    }

    private boolean localecho=false;

    vt320 emulation;
    /**添加界面终端仿真**/
    public void init()
    {
		// Keystrokes typed into the emulation go straight to the host, echoed locally first when
		// localecho is set.
		emulation = new vt320(80, 24) {
		
			// let the emulation send its stuff directly to the host
			public void write(byte[] b) {
				try {
					if (TelnetWrapper.this.localecho)
						TelnetWrapper.this.emulation.putString(new String(b));
					TelnetWrapper.this.handler.transpose(b);
				} catch (IOException e) {
					System.err.println("jta: error sending data: " + e);
				}
			}
		
		};
		
		new SwingTerminal(emulation);
	  
		// Unlike the default handler, this one reports the emulation's own terminal ID and current
		// size.
		telnet1 = new TelnetProtocolHandler() {
	
			/** get the pty type */
			public String getTerminalType() {
			    return TelnetWrapper.this.emulation.getTerminalID();
			}

	
			/* get the current window size */
			public Dimension getWindowSize() {
			    return new Dimension(TelnetWrapper.this.emulation.getColumns(),
						 TelnetWrapper.this.emulation.getRows());
			}
	
			/** inform client about local echo mode */
			public void setLocalEcho(boolean echo) {
			    TelnetWrapper.this.localecho = echo;
			}
	
			/* notify client about End Of Record support (ignored) */
			public void notifyEndOfRecord() {
			}
	
			/* write data to our back end */
			public void write(byte[] b) throws IOException {
			    TelnetWrapper.this.out.write(b);
			}
	
		};
		
    }
    TelnetProtocolHandler telnet1;
    /**
     * Order is connect, login, prompt, emulation, then the command; its output is returned. Any
     * IOException is only printed, and the result is then null.
     */
    public String sentCruComm(String host,int port,String username,String password,String prompt,String comm)
    {
		try {
			
			this.connect(host, port);
			this.login(username, password, prompt);
			this.setPrompt(prompt);
			this.init();
			return this.send(comm);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
    }
    
    public TelnetProtocolHandler getTelnet1()
    {
    	return telnet1;
    }
    
    // the buffer
    private byte[] buf = new byte[1024 * 32];

    
    /**
     * Polls every 10 ms; k counts idle polls since the last data, so the loop ends after more than
     * 10 quiet polls (about 110 ms).
     */
    public String EndRecv() throws IOException {
        String rs = "";
        int n;
        int k = 0;
        int returnTime = 0;
        buf = new byte[1024 * 32];
        while (true ) {
            try {
                if (in.available() != 0) {
                    k = 0;
                    // Each read takes at most 32 KiB; longer output arrives over several polls.
                    n = in.read(buf, 0, 1024 * 32);
                    String s = new String(buf, 0, n);
                    // A pager (case-insensitive "more" on the chunk's last line, or "press any key
                    // to continue") is answered with spaces and a newline to advance it.
                    if (s.substring(s.lastIndexOf('\n') + 1).toLowerCase().indexOf("more") != -1
                    		|| s.toLowerCase().indexOf("press any key to continue") != -1
                    		) {
                        out.write("                           ".getBytes());
                        out.write("\n".getBytes());
                    }
                    rs += s;
                }
                if (in.available() > 0 || rs == null && rs.length() == 0)
                    k = 0;
                if (in.available() == 0 && k > 10)
                    break;
           
                Thread.sleep(10);
                // 设值时间是否到期
                returnTime ++;
                // Hard cap of 60000 polls, at least 600 seconds of sleep; the partial text is
                // still filtered and returned.
                if (returnTime > 60000) {//超过60000次循环
                	rs=ByteUtil.getInstance().filterWorngString(rs);
                	return rs;
                }
                k++;
            } catch (Exception e) {
                e.printStackTrace();
                // Every exception, including an interrupted sleep, becomes an IOException without
                // its cause.
                throw new IOException();
            }
        }
    
        // 去除掉不需要的字符
        rs= ByteUtil.getInstance().filterWorngString(rs);
        return rs;
    }
    /**
     * Same polling as EndRecv, but with 64 KiB reads, only "more" answered, and the text returned
     * without filtering.
     */
    public String recvRespBefore() throws IOException {
        String rs = "";
        int n;
        int k = 0;
        int returnTime = 0;
        buf = new byte[1024 * 64];
        while (true ) {
            try {
                if (in.available() != 0) {
                    k = 0;
                    n = in.read(buf, 0, 1024 * 64);
                    String s = new String(buf, 0, n);
                    if (s.substring(s.lastIndexOf('\n') + 1).toLowerCase().indexOf("more") != -1) {
                        out.write("                           ".getBytes());
                        out.write("\n".getBytes());
                    }
                    rs += s;
                }
                if (in.available() == 0 && k > 10)
                    break;
                Thread.sleep(10);
                returnTime ++;
                if (returnTime > 60000) {
                return rs;
                }
                k++;
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException();
            }
        }
        System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
        return rs;
    }
    
    public void test()
    {
		String host=System.getProperty("telnet.host", "10.224.129.20");
		 int port=16009;
		 String username="root";
		 String password="password";
		 String prompt="$RNC2>";
		 String cmd="ls";
		 
		 TelnetWrapper telnet=new TelnetWrapper();
		 
		try {
			telnet.connect(host, port);
			telnet.login(username, password,">");
			telnet.setPrompt(">");
			System.out.println("----------------------11111");
			System.out.println(telnet.send("\r\n"));
			System.out.println("----------------------22222222");
			System.out.println(telnet.send("GETCPURATIO;"));
			System.out.println("----------------------33333333");
			System.out.println(telnet.send("UNIT:TRNCMEID=\"694\",MSU=\"11/1/15\";"));
			System.out.println("----------------------44444444");
			
			} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * command line client to telnet to a host
     */
    public static void main(String args[]) {
       	TelnetWrapper telnet =new TelnetWrapper();
    	String host=System.getProperty("telnet.host", "192.168.101.246");
    	int port=23;
    	String username="administrator";
    	String password="password";
    	String prompt=">";
    	String cmd="dir";
    	
		try {
			telnet.connect(host, port);
			telnet.login(username, password,">");
			telnet.setPrompt(">");
			String rs=telnet.send("dir");
			System.out.println("=============================== ");
			System.out.println(rs);
			} catch (IOException e) {
			e.printStackTrace();
		}
			       
    }
    
    
    
    public static void main1(String args[]) throws IOException {
       	TelnetWrapper telnet =new TelnetWrapper();
    	String host=System.getProperty("telnet.host", "192.168.100.107");
    	int port=23;
    	String username="root";
    	String password="password";
    	String prompt="#";
    	String cmd="ls";
    	        telnet.connect(host, port);
    		telnet.login(username, password,">");
    		telnet.setPrompt(">");
    		
    		String rs=telnet.send("dir");
    		System.out.println("=============================== ");
    		System.out.println(rs);
    		telnet.disconnect();
       
    }

	/**
	 * These overrides only delegate to Wrapper.
	 */
	public String getShellOut() {
		return super.getShellOut();
	}

	public void setShellOut(String shellOut) {
		super.setShellOut(shellOut);
	}

	public String getLoginInfo() {
		return super.getLoginInfo();
	}

	public vt320 getEmulation() {
		return emulation;
	}

	public void setEmulation(vt320 emulation) {
		this.emulation = emulation;
	}

	public void setTelnet1(TelnetProtocolHandler telnet1) {
		this.telnet1 = telnet1;
	}

	
}
