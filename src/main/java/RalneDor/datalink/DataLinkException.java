package RalneDor.datalink;

public class DataLinkException extends Exception
{

    private String errorCode = null;
    private String errorMessage = null;

    public DataLinkException(String errorMessage,
                             String errorCode)
    {
        super(errorMessage);
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

}
