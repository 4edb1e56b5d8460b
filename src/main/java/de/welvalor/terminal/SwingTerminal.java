/*
 * Draws a vt320 screen as white monospaced text on black and passes typed keys to the emulation.
 * The constructor registers this component with the emulation, so text from the host triggers a
 * repaint. Each paint reads the screen array and cursor again. The preferred size is the
 * emulation's columns times the width of 'M' by its rows times the font height.
 */
package de.welvalor.terminal;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Swing component showing the screen of a vt320 emulation; keys typed into
 * it are sent to the host through the emulation.
 */
public class SwingTerminal extends JComponent {

    private final vt320 emulation;

    /**
     * Create a display for the emulation and register it there.
     */
    public SwingTerminal(vt320 emulation) {
	this.emulation = emulation;
	emulation.setDisplay(this);
	setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
	setFocusable(true);
	addKeyListener(new KeyAdapter() {
	    public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		// Swing reports Enter as '\n'; it goes to the emulation as a carriage return.
		if (c == '\n')
		    c = '\r';
		if (c != KeyEvent.CHAR_UNDEFINED)
		    SwingTerminal.this.emulation.write(String.valueOf(c).getBytes());
	    }
	});
    }

    public Dimension getPreferredSize() {
	FontMetrics fm = getFontMetrics(getFont());
	return new Dimension(emulation.getColumns() * fm.charWidth('M'),
		emulation.getRows() * fm.getHeight());
    }

    protected void paintComponent(Graphics g) {
	FontMetrics fm = g.getFontMetrics(getFont());
	int w = fm.charWidth('M');
	int h = fm.getHeight();
	g.setColor(Color.BLACK);
	g.fillRect(0, 0, getWidth(), getHeight());
	g.setColor(Color.WHITE);
	g.setFont(getFont());
	char[][] screen = emulation.getScreen();
	for (int r = 0; r < screen.length; r++)
	    g.drawChars(screen[r], 0, screen[r].length, 0, r * h + fm.getAscent());
	// XOR against black inverts the cursor cell, so its character stays readable; setPaintMode
	// afterwards restores normal drawing for the next paint.
	g.setXORMode(Color.BLACK);
	g.fillRect(emulation.getCursorColumn() * w, emulation.getCursorRow() * h, w, h);
	g.setPaintMode();
    }
}
