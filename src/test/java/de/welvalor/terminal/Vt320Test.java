/*
 * A 10 by 3 screen makes wrapping, scrolling and clamping show after a few characters. line
 * returns a row with its blanks.
 */
package de.welvalor.terminal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests of how vt320.putString puts text and control sequences on the screen.
 */
public class Vt320Test {

    private final vt320 t = new vt320(10, 3);

    private String line(int row) {
	return new String(t.getScreen()[row]);
    }

    private void assertCursor(int row, int col) {
	assertEquals(row, t.getCursorRow());
	assertEquals(col, t.getCursorColumn());
    }

    @Test
    public void wrapsAtRightEdgeAndScrollsAtBottom() {
	// k wraps to row 1, and the second line feed, at the bottom, scrolls the abcdefghij row off.
	t.putString("abcdefghijklm\r\nxy\r\nz");
	assertEquals("klm       ", line(0));
	assertEquals("xy        ", line(1));
	assertEquals("z         ", line(2));
    }

    @Test
    public void controlCharacters() {
	// Backspace stops at column 0, so Z overwrites Y. A tab from column 1 goes to 8, and at column
	// 9 tabs stay at the last column.
	t.putString("abc\rX\n\bY\b\b\bZ\tT");
	assertEquals("Xbc       ", line(0));
	assertEquals("Z       T ", line(1));
	t.putString("\t\t");
	assertCursor(1, 9);
    }

    @Test
    public void cursorPositioning() {
	t.putString("\033[2;5H*\033[H+\033[f");
	assertEquals("+         ", line(0));
	assertEquals("    *     ", line(1));
	// Out-of-range positions clamp: row 9 to 2, column 99 to 9.
	t.putString("\033[9;99H");
	assertCursor(2, 9);
	t.putString("\033[A\033[3D");
	assertCursor(1, 6);
	t.putString("\033[5A\033[B\033[2C");
	assertCursor(1, 8);
	// The parser state lives in the object, so a sequence split across calls still works.
	t.putString("\033[");
	t.putString("9D");
	assertCursor(1, 0);
    }

    @Test
    public void eraseInLineAndDisplay() {
	t.putString("abcdefghij0123456789ABCDEFGHIJ");
	// Erasing starts at the cursor: column 3 on row 0, then column 6 on row 1 through the end of
	// the screen.
	t.putString("\033[1;4H\033[K\033[2;7H\033[0J");
	assertEquals("abc       ", line(0));
	assertEquals("012345    ", line(1));
	assertEquals("          ", line(2));
    }
}
