package de.welvalor.jta;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ByteUtilTest {

	@Test
	public void trimKeepsTextAndLineEndsAndEncodeHexListsBytes() {
		byte[] b = { 'a', 7, 'b', 13, 10, 0x1b, 'c', 0 };
		assertEquals("ab\r\nc", ByteUtil.trim(b, (byte) 0x1b, (byte) 0x6d));
		assertEquals("41 ff 10 ", ByteUtil.encodeHex(new byte[] { 0x41, (byte) 0xff, 0x10 }));
	}

	@Test
	public void trimKeepsLongAndNonAsciiText() {
		byte[] text = "grüße".getBytes(StandardCharsets.UTF_8);
		assertEquals("grüße", ByteUtil.trim(text, text.length, (byte) 0x1b, (byte) 0x6d));
		byte[] longText = new byte[40000];
		Arrays.fill(longText, (byte) 'a');
		assertEquals(40000, ByteUtil.trim(longText, (byte) 0x1b, (byte) 0x6d).length());
	}

	@Test
	public void theCountLimitsWhatIsRead() {
		byte[] b = { 'a', 7, 'b', 'z' };
		assertEquals("ab", ByteUtil.trim1(b, 3, (byte) 0x1b, (byte) 0x6d));
		assertEquals("a\u0007b", ByteUtil.getInstance().filterWorngChar(b, 3));
	}
}
