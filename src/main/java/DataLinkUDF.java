/*
 * Fetches the bytes a datalink value points at and returns them as a Blob from a database Java
 * UDF. getDLBinary stores its arguments and sets JVM-wide proxy properties. getDataLinkConnection
 * then picks a connection class by scheme, and processContent copies that connection's stream into
 * a new Blob in buffer-sized chunks. Failures are reported by setting an SQLSTATE and message
 * rather than by throwing, with text looked up through a DLErrorHandler that must exist before the
 * connection steps run.
 */
import COM.ibm.db2.app.Blob;
import COM.ibm.db2.app.Lob;
import COM.ibm.db2.app.UDF;

import RalneDor.datalink.DLErrorHandler;
import RalneDor.datalink.DataLinkConnection;
import RalneDor.datalink.DataLinkDFSConnection;
import RalneDor.datalink.DataLinkException;
import RalneDor.datalink.DataLinkFileConnection;
import RalneDor.datalink.DataLinkHTTPConnection;
import RalneDor.datalink.DataLinkUNCConnection;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.MissingResourceException;

public class DataLinkUDF extends UDF
{

    /**
     * Scheme names are compared with equalsIgnoreCase, so "http" or "Http" also select the HTTP
     * connection.
     */
    private static String HTTP = "HTTP";
    private static String FILE = "FILE";
    private static String UNC = "UNC";
    private static String DFS = "DFS";

    private String dlscheme = null;
    private String dlserver = null;
    private String dlpath = null;
    private String dlcomplete = null;

    private String proxyHost = null;
    private String proxyPort = null;
    private String proxyType = null;
    
    private int timeout = 0;
    /**
     * Copy chunk size: 512*1024 = 524288 bytes. The whole buffer is allocated on each
     * processContent call.
     */
    private int bufferSize = 512*1024;
    
    private Blob resultBlob = null;
    private DataLinkConnection dlConn = null;

    /**
     * Built per call in getDLBinary before any connection work, because getDataLinkConnection and
     * processContent read their codes and messages from it.
     */
    private DLErrorHandler eh = null;


    /**
     * retBlob is the ninth argument and receives the result through set(9, ...), not by
     * assignment. The steps run in a fixed order: store arguments, skip empty links, build the
     * handler, set the proxy, open, copy, then close in finally.
     */
    public void getDLBinary(String dlscheme,
                            String dlserver,
                            String dlpath,
                            String dlcomplete,
                            String proxyHost,
                            String proxyPort,
                            String proxyType,
                            int timeout,
                            Blob retBlob)
    {
        try {
            this.dlscheme = dlscheme;
            this.dlserver = dlserver;
            this.dlpath = dlpath;
            this.dlcomplete = dlcomplete;
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            this.proxyType = proxyType;
            this.timeout = timeout;


            // Trimming first means "  -  " counts as empty, just like "-" or an all-blank string.
            if ((dlcomplete == null)
                || (dlcomplete.trim().length() == 0)
                || (dlcomplete.trim().equals("-")))
            {
                // Nothing to fetch: return null without setting an error.
                return;
            }
            
            try {
                // A MissingResourceException here means the catalogue did not load, so a literal
                // state and text are used instead of lookups.
                eh = new DLErrorHandler();
            }
            catch (MissingResourceException mre) {
                try {
                    setSQLstate("01H00");
                    setSQLmessage("message catalogue not found.");
                }
                catch (Exception e) {}
                return;
            }

            try {
                // Proxy settings are JVM system properties and must be in place before a
                // connection is built, since a connection may open in its constructor.
                DataLinkConnection.dlSetProxyEnvironment(proxyHost,proxyPort,proxyType);
                // An opened connection is returned here. Its stream is copied and closed inside
                // processContent, and set(9, ...) hands the Blob to retBlob.
                dlConn = getDataLinkConnection();
                set(9,processContent(dlConn.dlGetContent(),dlConn.dlGetContentLength()));
                return;
            }
            catch (DataLinkException dle) {
                // The exception's own code and message are passed on; if reading the message
                // throws, its toString is reported instead. An exception from setSQLstate here
                // escapes to the outer Throwable handler.
                setSQLstate(dle.getErrorCode());
                try {
                    setSQLmessage(dle.getErrorMessage());
                }
                catch (Exception e) {
                    setSQLmessage(e.toString());
                }
            }
            catch (IOException ioe) {
                setSQLstate(eh.GENERALDLERRORCODE);
                setSQLmessage(eh.getErrorMessage(eh.GENERALDLERRORCODE));
            }
            catch (MissingResourceException mre) {
                try {
                    setSQLstate(eh.GENERALDLERRORCODE);
                    setSQLmessage("message catalogue not found.");
                }
                catch (Exception e) {}
            }
            catch (Exception e) {
                // Any other Exception, such as one thrown by set, is reported as
                // SETRETURNERRORCODE.
                setSQLstate(eh.SETRETURNERRORCODE);
                setSQLmessage(eh.getErrorMessage(eh.SETRETURNERRORCODE));
            }
            finally {
                // Runs after the success return and after each caught failure.
                if (dlConn != null) {
                    dlConn.dlCloseConnection();
                }
            }
        }
        catch (Throwable anyExc) {
            // Last resort for anything escaping the inner handlers, including Errors. Failures
            // while reporting are swallowed, so nothing propagates to the database.
            try {
                setSQLstate("01H00");
                setSQLmessage(anyExc.toString());
            }
            catch (Exception e) {}
        }
    }



    /**
     * A null or FILE scheme gives a file connection; HTTP, UNC and DFS are tested in turn after
     * that. Any other scheme throws UNKNOWNSCHEME, and constructor exceptions propagate to
     * getDLBinary.
     */
    private DataLinkConnection getDataLinkConnection()
    throws DataLinkException
    {

        DataLinkConnection dlConn = null;

        // Logic has only one connection object instantiated per invocation.
        if ((dlscheme == null)
            || (dlscheme.equalsIgnoreCase(FILE))) {
                dlConn = new DataLinkFileConnection(dlscheme,dlserver,dlpath,dlcomplete,timeout);
        }
        else {
            if (dlscheme.equalsIgnoreCase(HTTP)) {
                dlConn = new DataLinkHTTPConnection(dlscheme,dlserver,dlpath,dlcomplete,timeout);
            }
            else {
                if (dlscheme.equalsIgnoreCase(UNC)) {
                    dlConn = new DataLinkUNCConnection(dlscheme,dlserver,dlpath,dlcomplete,timeout);
                }
                else {
                    if (dlscheme.equalsIgnoreCase(DFS)) {
                        dlConn = new DataLinkDFSConnection(dlscheme,dlserver,dlpath,dlcomplete,timeout);
                    }
                    else {
                        throw new DataLinkException(eh.getErrorMessage(eh.UNKNOWNSCHEME),eh.UNKNOWNSCHEME);
                    }
                }
            }
        }

        if (dlConn == null) {
            throw new DataLinkException(eh.getErrorMessage(eh.CONNECTIONFAILED),eh.CONNECTIONFAILED);
        }

        return dlConn;

    }



    private Blob processContent(InputStream dlInStream,
                                long size)
    throws DataLinkException
    {

        int bytesRead = 0;
        int bytesAccumulated = 0;
        byte dlBuffer[] = null;
        dlBuffer = new byte[bufferSize];

        Blob dlBlob = null;
        BufferedOutputStream resultOutputStream = null;
        try {
            dlBlob = Lob.newBlob();
            resultOutputStream = new BufferedOutputStream(dlBlob.getOutputStream());
        }
        catch (Exception sqe) {
            throw new DataLinkException(eh.getErrorMessage(eh.GENERALDLERRORCODE),eh.GENERALDLERRORCODE);
        }

        try {

            // Each read fills the buffer from bytesAccumulated onward, so short reads pack
            // together and only full chunks are written in the loop. Example: reads of 300000 and
            // 224288 bytes reach 524288, trigger one write and reset the offset.
            while ((bytesRead = dlInStream.read(dlBuffer,bytesAccumulated,(bufferSize-bytesAccumulated))) != -1) {
                // bytesRead holds the number of bytes actually read into the buffer.
                bytesAccumulated+=bytesRead;
                if (bytesAccumulated == bufferSize) {
                    // The buffer is full; write it out.
                    resultOutputStream.write(dlBuffer,0,bytesAccumulated);
                    // Resetting keeps the requested length above zero. A zero-length read returns
                    // 0, not -1, so the loop would never end.
                    bytesAccumulated = 0;
                }
            }
            
            if(bytesAccumulated > 0) {
                // Write any remaining bytes.
                resultOutputStream.write(dlBuffer,0,bytesAccumulated);
            }

            // Closing the buffered stream flushes the remaining bytes into the Blob.
            dlInStream.close();
            resultOutputStream.close();

        }
        catch (IOException ioe) {
            try {
                dlInStream.close();
                resultOutputStream.close();
            }
            catch (IOException cioe) {}
            // The checks run in order and each match overwrites the last, so a subclass tested
            // later wins. A ConnectException is also a SocketException and ends as
            // SOCKETCONNECTFAILED.
            String DLERROR = eh.GENERALDLERRORCODE;
            // Holds the value substituted into the message, or null when the message takes none.
            String pass = null;
            if (ioe instanceof java.net.SocketException) {
                DLERROR = eh.SOCKETEXCEPTION;
                pass = null;
            }
            if (ioe instanceof java.net.NoRouteToHostException) {
                DLERROR = eh.NOROUTETOHOST;
                pass = dlserver;
            }
            if (ioe instanceof java.net.ConnectException) {
                DLERROR = eh.SOCKETCONNECTFAILED;
                pass = dlserver;
            }
            if (ioe instanceof java.net.BindException) {
                DLERROR = eh.SOCKETBINDFAILED;
                pass = null;
            }
            if (ioe instanceof java.net.UnknownHostException) {
                DLERROR = eh.UNKNOWNHOST;
                pass = dlserver;
            }
            if (ioe instanceof java.net.UnknownServiceException) {
                DLERROR = eh.UNKNOWNSERVICE;
                pass = null;
            }
            if (ioe instanceof java.net.MalformedURLException) {
                DLERROR = eh.MALFORMEDURL;
                pass = dlcomplete;
            }
            if (ioe instanceof java.io.InterruptedIOException) {
                DLERROR = eh.INTERRUPTEDIO;
                pass = null;
            }
            if (ioe instanceof java.io.UnsupportedEncodingException) {
                DLERROR = eh.UNSUPPORTEDENCODING;
                pass = null;
            }
            if (ioe instanceof java.io.EOFException) {
                DLERROR = eh.EOFERROR;
                pass = dlpath;
            }
            if (ioe instanceof java.io.FileNotFoundException) {
                DLERROR = eh.FILENOTFOUND;
                pass = dlpath;
            }
            String errMsg = "";
            Object[] substs = {pass};
            // MessageFormat replaces {0} in the catalogue text. For example, an
            // UnknownHostException with dlserver "hostA" puts hostA into the UNKNOWNHOST message.
            if (pass != null) {
                errMsg = MessageFormat.format(eh.getErrorMessage(DLERROR),substs);
            }
            else {
                errMsg = eh.getErrorMessage(DLERROR);
            }
            throw new DataLinkException(errMsg,DLERROR);
        }

        return dlBlob;

    }

}
