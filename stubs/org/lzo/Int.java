/*
 * Stand-in for the int holder of the LZO library that TLTCP calls, which no registry serves under
 * this name. Only the members TLTCP calls.
 */
package org.lzo;

public class Int {
    int value;

    public Int() {
    }

    public int intValue() {
        return value;
    }
}
