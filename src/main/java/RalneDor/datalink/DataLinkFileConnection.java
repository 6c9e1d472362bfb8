/*
 * Reads a datalink as a local file named by datalinkPath. The constructor stores the location and
 * calls dlOpenConnection, which checks existence, readability and that the path is a regular file
 * before marking the object connected. dlGetContent then opens a fresh FileInputStream per call,
 * and dlCloseConnection drops the File reference.
 */
package RalneDor.datalink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;

public final class DataLinkFileConnection extends DataLinkConnection
{

    private static int NOTCONNECTED = -1;
    private File fileId = null;

    public DataLinkFileConnection(String datalinkScheme,
                                 String datalinkServer,
                                 String datalinkPath,
                                 String datalinkURL,
                                 int connectionTimeout)
    throws DataLinkException {
        this.datalinkScheme = datalinkScheme;
        this.datalinkServer = datalinkServer;
        this.datalinkPath = datalinkPath;
        this.datalinkURL = datalinkURL;
        this.connectionTimeout = connectionTimeout;
        dlOpenConnection();
    }

    /**
     * Leaves streams from dlGetContent open, since the caller owns and closes them. Repeat calls
     * are no-ops.
     */
    public void dlCloseConnection() {
        if (dlIsConnected()) {
            fileId = null;
            dlSetConnectIndicator(false);
        }
    }

    public InputStream dlGetContent()
    throws DataLinkException
    {
        try {
            // The file can disappear after the open checks; that case is reported as FILENOTFOUND
            // with the path.
            return new FileInputStream(fileId);
        }
        catch (FileNotFoundException fnfe) {
            String eCode = eh.FILENOTFOUND;
            Object[] substs = {datalinkPath};
            String eMessage = MessageFormat.format(eh.getErrorMessage(eCode),substs);
            throw new DataLinkException(eMessage,eCode);
        }
    }


    public long dlGetContentLength()
    throws DataLinkException
    {
        if (dlIsConnected()) {
            // Valid only after a successful open; otherwise FILECONNECTERRORCODE is thrown with
            // the server value substituted.
            return fileId.length();
        }
        else {
            String eCode = eh.FILECONNECTERRORCODE;
            Object[] substs = {datalinkServer};
            String eMessage = MessageFormat.format(eh.getErrorMessage(eCode),substs);
            throw new DataLinkException(eMessage,eCode);
        }
    }


    public void dlOpenConnection()
    throws DataLinkException
    {
        // If not already connected, proceed with connect attempts.

        if (!dlIsConnected()) {

            // A relative path resolves against the JVM's working directory.
            fileId = new File(datalinkPath);
            // The first failed check decides the code: a missing file gives FILENOTFOUND, an
            // unreadable one FILEREADERRORCODE, and anything not a regular file, such as a
            // directory, FILENAMEERRORCODE. Each message has the path substituted.
            if (!fileId.exists()) {
                String eCode = eh.FILENOTFOUND;
                Object[] substs = {datalinkPath};
                String eMessage = MessageFormat.format(eh.getErrorMessage(eCode),substs);
                throw new DataLinkException(eMessage,eCode);
            }
            else {
                if (!fileId.canRead()) {
                    String eCode = eh.FILEREADERRORCODE;
                    Object[] substs = {datalinkPath};
                    String eMessage = MessageFormat.format(eh.getErrorMessage(eCode),substs);
                    throw new DataLinkException(eMessage,eCode);
                }
                else {
                    if (fileId.isFile()) {
                        dlSetConnectIndicator(true);
                    }
                    else {
                        String eCode = eh.FILENAMEERRORCODE;
                        Object[] substs = {datalinkPath};
                        String eMessage = MessageFormat.format(eh.getErrorMessage(eCode),substs);
                        throw new DataLinkException(eMessage,eCode);
                    }
                }
            }
        }
    }

}
