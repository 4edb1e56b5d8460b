package de.welvalor.jta;

/**
 * Settings holder of a session; TelnetWrapper keeps one as its setup.
 */
public class Common {
}
