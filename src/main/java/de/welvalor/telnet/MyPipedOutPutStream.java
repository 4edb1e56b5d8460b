/*
 * PipedOutputStream whose whole-array write is synchronized on the stream before passing to the
 * inherited write.
 */
package de.welvalor.telnet;

import java.io.IOException;
import java.io.PipedOutputStream;

public class MyPipedOutPutStream extends PipedOutputStream {

	public MyPipedOutPutStream() throws IOException
    {
    }
	   
	@Override
	public  synchronized void write(byte[] buf) throws IOException {		
		super.write(buf);
	}
	
	

}
