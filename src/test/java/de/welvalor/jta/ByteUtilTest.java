package de.welvalor.jta;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilTest {

	@Test
	public void trimKeepsTextAndLineEndsAndEncodeHexListsBytes() {
		byte[] b = { 'a', 7, 'b', 13, 10, 0x1b, 'c', 0 };
		assertEquals("ab\r\nc", ByteUtil.trim(b, (byte) 0x1b, (byte) 0x6d));
		assertEquals("41 ff 10 ", ByteUtil.encodeHex(new byte[] { 0x41, (byte) 0xff, 0x10 }));
	}
}
