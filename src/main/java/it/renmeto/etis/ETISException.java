package it.renmeto.etis;

/**
 * Checked exception that carries an optional vendor error code and a linked exception. Each
 * constructor sets the fields it does not take to null.
 */
public class ETISException extends Exception
{
    static final long serialVersionUID = 61717136462354L;

    private String    errorCode;
    private Exception linkedException;

    /**
     * Constructs an ETISException with the specified reason.
     *
     * @param reason Error description
     */
    public ETISException(String reason)
    {
        super(reason);
        this.errorCode      = null;
        this.linkedException = null;
    }

    /**
     * Constructs an ETISException with the specified reason and errorCode.
     *
     * @param reason Error description
     * @param errorCode A string containing the vendor's error code
     */
    public ETISException(String reason, String errorCode)
    {
        super(reason);
        this.errorCode       = errorCode;
        this.linkedException = null;
    }

    /**
     * Constructs an ETISException with a reason,
     * errorCode and linked exception.
     *
     * @param reason Error description
     * @param errorCode A string containing the vendor's error code
     * @param lExc Linked exception
     */
    public ETISException(String reason, String errorCode, Exception lExc)
    {
        super(reason);
        this.errorCode       = errorCode;
        this.linkedException = lExc;
    }

    /**
     * Retrieves the vendor exception code
     *
     * @return The vendor code of this exception instance
     */
    public String getErrorCode()
    {
        return this.errorCode;
    }

    /**
     * Get the linked exception to this instance.
     *
     * @return The linked exception
     */
    public Exception getLinkedException()
    {
        return this.linkedException;
    }

    /**
     * Add a linked Exception.
     *
     * @param ex The linked exception
     */
    public synchronized void setLinkedException(Exception ex)
    {
        // Replaces any exception given to the constructor. Passing null removes the link.
        this.linkedException = ex;
    }
}
