/*
 * Checked exception that carries a separate error code string alongside its message.
 */
package RalneDor.datalink;

public class DataLinkException extends Exception
{

    /**
     * Null only when the constructor was given a null code.
     */
    private String errorCode = null;

    public DataLinkException(String errorMessage,
                             String errorCode)
    {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMessage()
    {
        // Returns the errorMessage passed to the constructor, which Exception stores as its
        // message.
        return getMessage();
    }

}
