/*
 * Maps SQLSTATE-style codes to message text from the ctedlUDF resource bundle for the default
 * locale. Each public field holds a code that doubles as the bundle key, and getErrorMessage looks
 * up that key. The bundle loads during construction, so a handler exists only if loading
 * succeeded.
 */
package RalneDor.datalink;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class DLErrorHandler
{

    /**
     * These are instance fields read as eh.X by callers. The same string goes both to setSQLstate
     * and to getErrorMessage.
     */
    public String HTTPRESPONSEERRORCODE    = "01H20";
    public String FILEREADERRORCODE        = "01H83";
    public String FILENAMEERRORCODE        = "01H85";
    public String FILECONNECTERRORCODE     = "01H86";
    public String SETPROXYERRORCODE        = "01H95";
    public String UNCDETERMINEERRORCODE    = "01H96";
    public String UNCSCHEMEERRORCODE       = "01H97";
    public String DFSSCHEMEERRORCODE       = "01H98";
    public String DFSDETERMINEERRORCODE    = "01H99";
    public String SETRETURNERRORCODE       = "01H90";
    public String PORTNUMBERERRORCODE      = "01H01";
    public String UNKNOWNSCHEME            = "01H02";
    public String CONNECTIONFAILED         = "01H03";
    public String GENERALDLERRORCODE       = "01H00";
    public String FILENOTFOUND             = "01H80";


    public String SOCKETEXCEPTION          = "01H30";
    public String NOROUTETOHOST            = "01H31";
    public String SOCKETCONNECTFAILED      = "01H32";
    public String SOCKETBINDFAILED         = "01H33";
    public String UNKNOWNHOST              = "01H34";
    public String UNKNOWNSERVICE           = "01H35";
    public String MALFORMEDURL             = "01H36";
    public String INTERRUPTEDIO            = "01H91";
    public String UNSUPPORTEDENCODING      = "01H92";
    public String EOFERROR                 = "01H82";



    // Message catalogue must be configured in the Java ClassPath.
    ResourceBundle dlRes = ResourceBundle.getBundle("ctedlUDF",Locale.getDefault());

    /**
     * getBundle runs during field initialization, so a missing bundle surfaces as
     * MissingResourceException from this constructor.
     */
    public DLErrorHandler() throws MissingResourceException {}


    public String getErrorMessage(String errKey)
    {
        String errMessage = "";
        try {
            // The fallback getString below is unguarded. A bundle that lacks GENERALDLERRORCODE
            // therefore makes this method throw MissingResourceException.
            errMessage = dlRes.getString(errKey);
        }
        catch (Exception dlre) {
            // Unknown key: fall back to the general error message.
            errMessage = dlRes.getString(GENERALDLERRORCODE);
        }

        return errMessage;

    }

}
