/*
 * Checked exception raised by transport operations, carrying an optional numeric system error
 * code.
 */
package it.renmeto.itmware;

public class TLException extends Exception {
    private static final long serialVersionUID = -687561268725031688L;

    /**
     * Zero when the exception is built without a code.
     */
    public int sysError;

    public TLException(String msg) {
        super(msg);
        sysError = 0;
    }

    public TLException(String msg, int sysError) {
        super(msg);
        this.sysError = sysError;
    }
}
