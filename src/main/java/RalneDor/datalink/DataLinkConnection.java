/*
 * Base for the scheme-specific connections that read a datalink's target. Subclasses store
 * location fields, open in dlOpenConnection and record success with dlSetConnectIndicator. Callers
 * then take content through dlGetContent and release it with dlCloseConnection. Proxy settings and
 * the error handler are static, shared by every connection in the JVM, and dlSetProxyEnvironment
 * also writes JVM-wide system properties.
 */
package RalneDor.datalink;

import java.io.InputStream;
import java.util.MissingResourceException;

public abstract class DataLinkConnection
{

    private static String PROXY = "PROXY";
    private static String SOCKS = "SOCKS";

    // Static proxy settings.
    protected static String proxyHost = null;
    protected static String proxyPort = null;
    protected static String proxyType = null;

    // Instance properties.
    protected String datalinkScheme = null;
    protected String datalinkServer = null;
    protected int datalinkPort = 0;
    protected String datalinkPath = null;
    protected String datalinkURL = null;

    protected int connectionTimeout = 0;

    /**
     * Replaced with a new handler each time any subclass is constructed.
     */
    protected static DLErrorHandler eh = null;

    private boolean connected   = false;

    /**
     * Runs before the subclass constructor body, so eh is set before the file and DFS constructors
     * call dlOpenConnection.
     */
    public DataLinkConnection() throws MissingResourceException
    {
        eh = new DLErrorHandler();
    }

    public abstract void dlCloseConnection();

    public abstract InputStream dlGetContent() throws DataLinkException;

    public abstract long dlGetContentLength() throws DataLinkException;

    public boolean dlIsConnected()
    {
        return connected;
    }

    public abstract void dlOpenConnection() throws DataLinkException;

    protected void dlSetConnectIndicator(boolean connected)
    {
        this.connected = connected;
    }


    /**
     * Stores the three values. With a null or empty host it clears all six proxy properties;
     * otherwise it writes the PROXY or SOCKS family chosen by proxyType, ignoring case. Any other
     * type throws SETPROXYERRORCODE. Only the chosen family is written, so the other family's
     * properties from an earlier call stay set.
     */
    public static void dlSetProxyEnvironment(String proxyHost,
                                             String proxyPort,
                                             String proxyType)
    throws DataLinkException
    {

        DataLinkConnection.proxyHost = proxyHost;
        DataLinkConnection.proxyPort = proxyPort;
        DataLinkConnection.proxyType = proxyType;

        // No proxy host given: clear any proxy settings and return.
        if ((DataLinkConnection.proxyHost == null)
            || (DataLinkConnection.proxyHost.compareTo("") == 0)) {
            System.getProperties().remove("proxySet");
            System.getProperties().remove("proxyHost");
            System.getProperties().remove("proxyPort");
            System.getProperties().remove("socksProxySet");
            System.getProperties().remove("socksProxyHost");
            System.getProperties().remove("socksProxyPort");
            return;
        }


        // When a host is given, proxyType must be non-null.
        if (DataLinkConnection.proxyType.equalsIgnoreCase(PROXY)) {
            System.getProperties().put("proxySet","true");
            System.getProperties().put("proxyHost",DataLinkConnection.proxyHost);
            System.getProperties().put("proxyPort",DataLinkConnection.proxyPort);
        }
        else {
            if (DataLinkConnection.proxyType.equalsIgnoreCase(SOCKS)) {
                System.getProperties().put("socksProxySet","true");
                System.getProperties().put("socksProxyHost",DataLinkConnection.proxyHost);
                System.getProperties().put("socksProxyPort",DataLinkConnection.proxyPort);
            }
            else {
                // Called before any connection is built, so the handler may not exist yet.
                if (eh == null) {
                    eh = new DLErrorHandler();
                }
                String eCode = eh.SETPROXYERRORCODE;
                String eMessage = eh.getErrorMessage(eCode);
                throw new DataLinkException(eMessage,eCode);
            }
        }

    }

    protected int findPortInURL(String url)
    throws DataLinkException
    {

        final String urlSep = "://";
        final String portSep = ":";
        final String dirSep = "/";

        String pParm = null;
        int seppos = 0;
        int port = -1;
        int url_ptr = 0;

        url_ptr = url.indexOf(urlSep);

        if (url_ptr >= 0) {
            url_ptr+=urlSep.length();
        }
        else {
            // The seek for the separator will start at the start of the url string.
            url_ptr=0;
        }

        seppos = url.indexOf(portSep,url_ptr);

        // A ':' after the first '/' belongs to the path, not to a port.
        int dirpos = url.indexOf(dirSep,url_ptr);
        if ((dirpos >= 0) && (seppos > dirpos)) {
            seppos = -1;
        }

        if (seppos >= 0) {
            url_ptr = seppos;
            // Start the search past the port separator.
            seppos = url.indexOf(dirSep,(url_ptr+portSep.length()));
            if (seppos >=0) {
                pParm = url.substring((url_ptr+1),seppos);
            }
            else {
                // With no '/' after the port, the rest of the string is the port, so "host:80"
                // gives 80.
                pParm = url.substring((url_ptr+1));
            }
            try {
                // A non-numeric or empty port, as in "host:/x", throws PORTNUMBERERRORCODE.
                port = Integer.valueOf(pParm).intValue();
            }
            catch (NumberFormatException e) {
                throw new DataLinkException(eh.getErrorMessage(eh.PORTNUMBERERRORCODE),eh.PORTNUMBERERRORCODE);
            }
        }

        return port;

    }

}
