/*
 * Immutable pair of opening and closing time strings, set once in the constructor.
 */
package ua.com.telbetia.boosik.utils;

public class OpenCloseHours {
    public final String OPENS;
    public final String CLOSE;

    public OpenCloseHours(String opens, String close) {
        OPENS = opens;
        CLOSE = close;
    }
}
