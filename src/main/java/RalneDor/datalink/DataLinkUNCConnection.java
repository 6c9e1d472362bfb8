package RalneDor.datalink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * DataLinkUNCConnection - class for UNC connections.
 * It implements DataLinkConnection abstract class.
 * It provides methods to establish connection to the UNC datalink file,
 * to read the datalink URL content, get the content length,
 * and to close connection.
 * </p>
 * @see         DataLinkConnection
 */
public final class DataLinkUNCConnection extends DataLinkConnection
{
    private static int NOTCONNECTED = -1;
    private File fileId = null;
    private static String OSNAME = "os.name";
    private static String WINDOWS = "WINDOWS";
    private String uncPath;

    /**
     * This constructor has input parameters datalink scheme, server,
     * path, url and timeout. It assigns them to the self object,
     * strips the part of the path between the last '\' and the last ';',
     * and opens the connection.
     * @param     datalinkScheme         String
     * @param     datalinkServer         String
     * @param     datalinkPath           String
     * @param     datalinkURL            String
     * @param     timeoutSeconds         int
     * @exception DataLinkException
     */
    public DataLinkUNCConnection(String datalinkScheme,
                                 String datalinkServer,
                                 String datalinkPath,
                                 String datalinkURL,
                                 int    timeoutSeconds) throws DataLinkException
    {
      super();
      this.datalinkScheme = datalinkScheme;
      this.datalinkServer = datalinkServer;
      // Only a path holding ';' is rewritten: everything after the last '\' up to and including
      // the last ';' is dropped. For example "\dir\tok;name.txt" becomes "\dir\name.txt". The last
      // '\' must come before the ';' for this to hold.
      if(datalinkPath.indexOf(';') >= 0){
        this.datalinkPath = datalinkPath.substring(0,datalinkPath.lastIndexOf('\\') + 1 ) +
        datalinkPath.substring(datalinkPath.lastIndexOf(';')+1);
      }
      else
      {
        this.datalinkPath = datalinkPath;
      }
      this.datalinkURL = datalinkURL;
      // Seconds become milliseconds for Thread.join; zero means no timeout and checks the file on
      // the calling thread.
      connectionTimeout = timeoutSeconds * 1000; 

      // open connection
      dlOpenConnection();

    } // end of constructor

    /**
    * This method releases the file reference and marks the connection closed.
    * </p>
    */
    public void dlCloseConnection()
    {
        // Closing twice is harmless because only a connected instance changes state.
        if (dlIsConnected())
        {
           fileId = null;
           dlSetConnectIndicator(false);
        }
    } // end of dlCloseConnection method

    /**
    * This method opens a FileInputStream on the connected file.
    * </p>
    * @return InputStream - stream over the file content.
    * @exception DataLinkException
    */
    public InputStream dlGetContent() throws DataLinkException
    {
        try
        {
            // Each call opens a new stream that the caller must close; dlCloseConnection does not
            // close streams handed out here.
            return new FileInputStream(fileId);
        }
        catch (FileNotFoundException fnf)
        {
            String msgKey = eh.FILENOTFOUND;
            Object[] objs =
             {
                uncPath
             };
            String errMsg = MessageFormat.format(eh.getErrorMessage(msgKey), objs);
            throw new DataLinkException( errMsg, msgKey);
        }
    } // end of dlGetContent method

    /**
    * This method gets file length for the connection.
    * It gets the length of the file.
    * </p>
    * @return long - content length of the UNC connection.
    * @exception DataLinkException
    */
    public long dlGetContentLength()
                 throws DataLinkException
    {
        // file length value
        long fl = 0;
        // Only a connected instance has a File; after dlCloseConnection the reference is null, so
        // the length is refused with a connect error naming the server.
        if (dlIsConnected())
        {
            // File.length returns 0 for a file that vanished since the connection was opened, not
            // an exception.
            fl = fileId.length();
        }
        else
        {
            String msgKey = eh.FILECONNECTERRORCODE;
            Object[] objs =
             {
                datalinkServer
             };
            String errMsg = MessageFormat.format(eh.getErrorMessage(msgKey), objs);
            throw new DataLinkException( errMsg, msgKey);
        }
        return fl;
    } // end of dlGetContentLength method

    /**
    * This method establish file connection (datalinkURL)
    * It validates datalinkURL and throws exceptions
    * </p>
    * @exception DataLinkException
    */
    public void dlOpenConnection() throws DataLinkException
    {
      String osName = "";
        Properties props = System.getProperties();
        if (props.containsKey(OSNAME))
        {
           osName = props.getProperty(OSNAME);
           // The OS name is matched case-insensitively by substring, so any name containing
           // "windows" counts; every other OS is rejected with the UNC scheme error.
           if (osName.toUpperCase().indexOf(WINDOWS) >= 0)
           {
              // UNC paths are only supported on Windows
              uncPath = "\\\\" + datalinkServer + datalinkPath ; 
              // A DataLinkException from the checks is passed through unchanged. Only plain
              // IOExceptions, including the timeout, are turned into keyed messages.
              try
              {
                 // get file descriptor
                 fileId = getFileDiscriptor(uncPath);
              }
              catch( DataLinkException dlexc )
              {
                 // just rethrow the exception
                 throw dlexc;
              }
              catch (IOException ioe)
              {
                  // Keys and arguments default to empty and null for an IOException not listed
                  // below.
                  String errMsgKey = "";
                  String arg0 = null;
                  // Exceptions are matched by exact class name, so a subclass of any listed type
                  // leaves the key empty. Several checks can match only if names repeat, and the
                  // last match wins.
                  if(ioe.getClass().getName().equals("java.net.SocketException"))
                  {
                    errMsgKey = eh.SOCKETEXCEPTION;
                    arg0 = null;
                  }
                  if(ioe.getClass().getName().equals("java.net.NoRouteToHostException"))
                  {
                    errMsgKey = eh.NOROUTETOHOST;
                    arg0 = datalinkServer;
                  }
                  if(ioe.getClass().getName().equals("java.net.ConnectException"))
                  {
                    errMsgKey = eh.SOCKETCONNECTFAILED;
                    arg0 = datalinkServer;
                  }
                  if(ioe.getClass().getName().equals("java.net.BindException"))
                  {
                    errMsgKey = eh.SOCKETBINDFAILED;
                    arg0 = null;
                  }
                  if(ioe.getClass().getName().equals("java.net.UnknownHostException"))
                  {
                    errMsgKey = eh.UNKNOWNHOST;
                    arg0 = datalinkServer;
                  }
                  if(ioe.getClass().getName().equals("java.net.UnknownServiceException"))
                  {
                    errMsgKey = eh.UNKNOWNSERVICE;
                    arg0 =null;
                  }
                  if(ioe.getClass().getName().equals("java.net.MalformedURLException"))
                  {
                    errMsgKey = eh.MALFORMEDURL;
                    arg0=datalinkURL;
                  }
                  if(ioe.getClass().getName().equals("java.io.InterruptedIOException"))
                  {
                    errMsgKey = eh.INTERRUPTEDIO;
                    arg0 = null;
                  }
                  if(ioe.getClass().getName().equals("java.io.UnsupportedEncodingException"))
                  {
                    errMsgKey = eh.UNSUPPORTEDENCODING;
                    arg0 = null;
                  }
                  if(ioe.getClass().getName().equals("java.io.EOFException"))
                  {
                    errMsgKey = eh.EOFERROR;
                    arg0 = uncPath;
                  }
                  if(ioe.getClass().getName().equals("java.io.FileNotFoundException"))
                  {
                    errMsgKey = eh.FILENOTFOUND;
                    arg0 = uncPath;
                  }
                  Object[] objs = { arg0 };
                  String errMsg = null;
                  // A null argument means the message template takes no parameter, so it is used
                  // without MessageFormat.
                  if (arg0!= null)
                    {
                    errMsg = MessageFormat.format(eh.getErrorMessage(errMsgKey), objs);
                    }
                  else errMsg = (eh.getErrorMessage(errMsgKey));
                  throw new DataLinkException( errMsg, errMsgKey);
              }
              // The connected flag is set only after the file passed the exists, readable and
              // regular-file checks.
              dlSetConnectIndicator(true);
           }
           else
           {
              // O/S is not windows. Unsupported scheme
              String msgKey = eh.UNCSCHEMEERRORCODE;
              String errMsg = eh.getErrorMessage(msgKey);
              throw new DataLinkException( errMsg, msgKey);
           } // end of if-else
        }
        else
        {
             // Could not determine O/S
             String msgKey = eh.UNCDETERMINEERRORCODE;
             String errMsg = eh.getErrorMessage(msgKey);
             throw new DataLinkException( errMsg, msgKey);
        } // end of if-else

    } // end of dlOpenConnection method

    /**
    * This is helper method to get the File
    *
    * @exception IOException
    * @exception DataLinkException
    */
    private File getFileDiscriptor(String uncUrl) throws IOException, DataLinkException
    {
       File retFile = null;
       // The three checks run in order, so a missing file reports not-found before any read or
       // type error, and a directory that exists and is readable fails only on isFile.
       if (connectionTimeout == 0)
       {
          File f = new File(uncUrl);
          if( !f.exists() )
          {
            String msgKey = eh.FILENOTFOUND;
            Object[] objs =
            {
               uncUrl
            };
            String errMsg = MessageFormat.format(eh.getErrorMessage(msgKey), objs);
            throw new DataLinkException( errMsg, msgKey);
          }

          if( !f.canRead() )
          {
            String msgKey = eh.FILEREADERRORCODE;
            Object[] objs =
            {
               uncUrl
            };
            String errMsg = MessageFormat.format(eh.getErrorMessage(msgKey), objs);
            throw new DataLinkException( errMsg, msgKey);
          }

          if( !f.isFile() )
          {
            String msgKey = eh.FILENAMEERRORCODE;
            Object[] objs =
            {
               uncUrl
            };
            String errMsg = MessageFormat.format(eh.getErrorMessage(msgKey), objs);
            throw new DataLinkException( errMsg, msgKey);
          }

          retFile = f;
       }
       else // handle connection timeout
       {
          // establish connection within another thread
          EstablishConnection theConnection = new EstablishConnection(this, uncUrl);
          theConnection.start();
          try
          {
             // wait for thread to finish connection
             theConnection.join(connectionTimeout);
          }
          catch( InterruptedException irptExc )
          {
             // keep the interrupt for the caller; the other thread is checked below
             Thread.currentThread().interrupt();
          }
          // A validation failure reported by the worker takes priority over the timeout check.
          if( theConnection.getDataLinkException() != null )
          {
              throw theConnection.getDataLinkException();
          }
          // A join that timed out leaves connected false, so this throws an
          // InterruptedIOException, which dlOpenConnection maps to the INTERRUPTEDIO message with
          // no argument. The worker thread is not stopped and may still finish after the caller
          // has given up.
          if( !theConnection.isConnected() )
          {
             // connection attempt timed out
             // use InterruptedIOException with no message so
             // dlOpenConnection reports the INTERRUPTEDIO message
             throw new InterruptedIOException();
          }
          retFile = theConnection.getFileId();
       }
       return retFile;
    }
    /**
    *   This is a helper class to get the connection within a timeout. The caller
    *   stops waiting when the timeout expires, even if the connection did not complete.
    */
    private static class EstablishConnection extends java.lang.Thread
    {
       DataLinkUNCConnection owner; // requesting connection
       String uncURL; // url of connection
       File fileId; // result, that is the file, of the create
       DataLinkException dataLinkException; // result, if any, of the create
       boolean connected; // result, was the connection created

       EstablishConnection(DataLinkUNCConnection owner, String uncURL)
       {
          // The thread name carries the UNC path for diagnosis of a hung lookup.
          super ("EstablishConnection (UNC:" + uncURL);
          this.owner= owner;
          try
          {
             // A daemon worker does not keep the JVM alive when a UNC lookup hangs past the
             // timeout; a SecurityException here only leaves it a user thread.
             setDaemon(true);
          }
          catch( SecurityException secExc )
          {
             // do nothing, exception may be thrown but OK to continue execution
          }
          this.uncURL = uncURL; // set url value
          fileId = null; // init file id
          dataLinkException = null; // init request exception
          connected = false; // init value
       }
       // run method - tries to connect
       public void run()
       {
          try
          {
             fileId = new File(uncURL);
             if ( !fileId.exists() )
             {
               String msgKey = eh.FILENOTFOUND;
               Object[] objs =
               {
                  uncURL
               };
               String errMsg = MessageFormat.format(eh.getErrorMessage(msgKey), objs);
               throw new DataLinkException( errMsg, msgKey);
             }
             if( !fileId.canRead() )
             {
               String msgKey = eh.FILEREADERRORCODE;
               Object[] objs =
               {
                  uncURL
               };
               String errMsg = MessageFormat.format(eh.getErrorMessage(msgKey), objs);
               throw new DataLinkException( errMsg, msgKey);
             }
             if( !fileId.isFile() )
             {
               String msgKey = eh.FILENAMEERRORCODE;
               Object[] objs =
               {
                  uncURL
               };
               String errMsg = MessageFormat.format(eh.getErrorMessage(msgKey), objs);
               throw new DataLinkException( errMsg, msgKey);
             }
             connected = true;
          }
          catch( DataLinkException dl )
          {
             // The file is cleared on failure so that a set dataLinkException and a non-null
             // fileId never occur together.
             fileId = null;
             dataLinkException = dl;
          }
       }
       // isConnected method - reports on connection
       boolean isConnected()
       {
          // The file reference is cleared whenever the worker has not reported success, so a
          // timed-out caller never receives a File from a half-finished attempt.
          if( !connected )
          {
              fileId = null;
          }
          return connected;
       }
       DataLinkException getDataLinkException()
       {
          return dataLinkException;
       }
       // getFileId method - the connected file
       File getFileId()
       {
          return fileId;
       }
    } // EstablishConnection thread helper class
    // end DataLinkUNCConnection
}
