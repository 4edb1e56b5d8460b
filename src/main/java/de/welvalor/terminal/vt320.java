package de.welvalor.terminal;

/**
 * VT320 terminal emulation: a character screen with a cursor that interprets
 * the text and control sequences a host sends. What the user types goes back
 * to the host through {@link #write(byte[])}, which a subclass overrides.
 */
public class vt320 {

    private final int columns;
    private final int rows;
    private final char[][] screen;
    /** cursor position; a column equal to columns means a wrap is pending */
    private int col, row;

    /** parser state: 0 text, 1 after ESC, 2 inside ESC [ */
    private int state = 0;
    private final StringBuilder params = new StringBuilder();

    private SwingTerminal display;

    /**
     * Create an emulation with a blank screen of the given size.
     */
    public vt320(int columns, int rows) {
	this.columns = columns;
	this.rows = rows;
	screen = new char[rows][columns];
	erase(0, 0, rows - 1, columns - 1);
    }

    /**
     * Send data typed by the user to the host. Does nothing here.
     */
    public void write(byte[] b) {
    }

    /**
     * Put text from the host on the screen.
     */
    public void putString(String s) {
	for (int i = 0; i < s.length(); i++)
	    putChar(s.charAt(i));
	if (display != null)
	    display.repaint();
    }

    private void putChar(char c) {
	if (state == 1) {
	    if (c == '[') {
		state = 2;
		params.setLength(0);
	    } else
		state = 0;
	    return;
	}
	if (state == 2) {
	    if (c >= 0x40 && c <= 0x7e) {
		state = 0;
		control(c);
	    } else
		params.append(c);
	    return;
	}
	switch (c) {
	case 27:
	    state = 1;
	    break;
	case '\r':
	    col = 0;
	    break;
	case '\n':
	    lineFeed();
	    break;
	case '\b':
	    if (col > 0)
		col = Math.min(col, columns - 1) - 1;
	    break;
	case '\t':
	    col = Math.min((col / 8 + 1) * 8, columns - 1);
	    break;
	default:
	    if (c < ' ')
		return;
	    if (col >= columns) {
		col = 0;
		lineFeed();
	    }
	    screen[row][col++] = c;
	}
    }

    /** Move to the next line, scrolling the screen up at the bottom. */
    private void lineFeed() {
	if (row < rows - 1) {
	    row++;
	    return;
	}
	char[] first = screen[0];
	System.arraycopy(screen, 1, screen, 0, rows - 1);
	screen[rows - 1] = first;
	erase(rows - 1, 0, rows - 1, columns - 1);
    }

    /** Carry out the CSI sequence ending in the given final character. */
    private void control(char f) {
	String[] p = params.toString().split(";");
	int n = Math.max(param(p, 0, 1), 1);
	int c = Math.min(col, columns - 1);
	switch (f) {
	case 'A':
	    row = Math.max(row - n, 0);
	    break;
	case 'B':
	    row = Math.min(row + n, rows - 1);
	    break;
	case 'C':
	    col = Math.min(c + n, columns - 1);
	    break;
	case 'D':
	    col = Math.max(c - n, 0);
	    break;
	case 'H':
	case 'f':
	    row = Math.min(n, rows) - 1;
	    col = Math.min(Math.max(param(p, 1, 1), 1), columns) - 1;
	    break;
	case 'J':
	    n = param(p, 0, 0);
	    if (n == 0)
		erase(row, c, rows - 1, columns - 1);
	    else if (n == 1)
		erase(0, 0, row, c);
	    else if (n == 2)
		erase(0, 0, rows - 1, columns - 1);
	    break;
	case 'K':
	    n = param(p, 0, 0);
	    if (n == 0)
		erase(row, c, row, columns - 1);
	    else if (n == 1)
		erase(row, 0, row, c);
	    else if (n == 2)
		erase(row, 0, row, columns - 1);
	    break;
	default:
	    break;
	}
    }

    /** The numeric parameter at index i, or def if it is missing. */
    private static int param(String[] p, int i, int def) {
	if (i >= p.length || !p[i].matches("\\d+"))
	    return def;
	return Integer.parseInt(p[i]);
    }

    /** Blank the screen from (r1, c1) to (r2, c2) in reading order. */
    private void erase(int r1, int c1, int r2, int c2) {
	for (int r = r1; r <= r2; r++)
	    for (int c = (r == r1 ? c1 : 0); c <= (r == r2 ? c2 : columns - 1); c++)
		screen[r][c] = ' ';
    }

    /** Register the display to repaint after the screen changes. */
    void setDisplay(SwingTerminal display) {
	this.display = display;
    }

    /** The screen contents, indexed [row][column]. */
    public char[][] getScreen() {
	return screen;
    }

    public int getCursorColumn() {
	return Math.min(col, columns - 1);
    }

    public int getCursorRow() {
	return row;
    }

    public String getTerminalID() {
	return "vt320";
    }

    public int getColumns() {
	return columns;
    }

    public int getRows() {
	return rows;
    }
}
