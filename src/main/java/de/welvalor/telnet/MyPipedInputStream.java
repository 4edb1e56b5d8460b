package de.welvalor.telnet;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * The reading end of a MyPipedOutPutStream: what is written to the one is read from the other.
 */
public class MyPipedInputStream extends PipedInputStream {

	public MyPipedInputStream(MyPipedOutPutStream src) throws IOException
    {
		super(src);
    }

}
