package RalneDor.datalink;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;

/**
 * The DataLinkHTTPConnection class extends the DataLinkConnection class and
 * provides support for HTTP connections.
 * <p>
 * A DataLinkHTTPConnection object is essentially a wrapper around a
 * HttpURLConnection object.
 *
 * @see DataLinkConnection
 */

public final class DataLinkHTTPConnection extends DataLinkConnection {
   /**
    * Built from the URL after blanks are replaced with "%20"; null until the constructor gets that
    * far.
    */
   private URL dlURL = null;
   private HttpURLConnection httpClient = null;
   /**
    * Last HTTP status read by dlOpenConnection; 0 until a response has been fetched.
    */
   private int responseCode = 0;

   /**
    * Creates a new DataLinkHTTPConnection object and initializes it with the
    * values specified on the input parameters, then opens the connection.
    *<p>
    * The contents of the URL specified by the <code>url</code> parameter is
    * the content that this object retrieves.
    *
    * @param scheme the <code>datalinkScheme</code> value of the parent
    * DataLinkConnection object (may be null).
    * @param server the <code>datalinkServer</code> value of the parent
    * DataLinkConnection object (may be null).
    * @param path the <code>datalinkPath</code> value of the parent
    * DataLinkConnection object (may be null).
    * @param url the <code>datalinkURL</code> value of the parent
    * DataLinkConnection object
    * @param timeout timeout value in seconds
    *
    * @exception DataLinkException invalid URL-- cannot process it
    *
    * @see java.net.HttpURLConnection
    * @see java.net.URL
    */
   public DataLinkHTTPConnection (String scheme,
                                  String server,
                                  String path,
                                  String url,
                                  int timeout)
                                  throws DataLinkException
   {
      // initialize variables
      datalinkScheme = scheme;
      datalinkServer = server;
      datalinkPath   = path;
      datalinkURL    = url;
      // Uses this class's override, so a URL with no explicit port gets 80 rather than a negative
      // value.
      datalinkPort   = findPortInURL (url);
      // Converts seconds to milliseconds, e.g. 30 becomes 30000. A value of 0 means no time limit.
      connectionTimeout = timeout*1000;

      try {
         // need to replace any blanks in the URL with "%20"
         int i = url.indexOf (" ");
         // Each pass replaces the first blank it finds and then searches again. For example, "a b
         // c" becomes "a%20b c" and then "a%20b%20c", so the loop ends once no blank is left.
         while ((i > 0) && (i < url.length())) {
            url =  new StringBuffer()
                             .append(url.substring(0,i))
                             .append("%20")
                             .append(url.substring(i+1)).toString();
            i = url.indexOf (" ");
         }

         // construct the URL object
         dlURL = new URL (url);

         // The connection is opened as part of construction, so a new object has either an open
         // connection or has thrown.
         dlOpenConnection ();
      } catch (MalformedURLException e) {
         // construct the DataLinkException
         String ecode     = eh.MALFORMEDURL;
         // The message reports the URL as the caller passed it, before blanks were replaced.
         Object[] args = { this.datalinkURL };

         String errmsg = MessageFormat.format (eh.getErrorMessage (ecode), args);

         throw new DataLinkException (errmsg, ecode);
      }
   }

   /**
    * Closes the HTTP connection by clearing the connection indicator.
    */
   public void dlCloseConnection () {
      // Nothing is released here. Only the indicator is cleared, and calling this on a closed
      // connection does nothing.
      if (dlIsConnected ()) {
         dlSetConnectIndicator (false);
      }
   }
   /**
    * Returns the contents of the URL specified by the <code>url</code>
    * parameter of DataLinkHTTPConnection constructor.
    *
    * @return an InputStream object from which the content can be read.
    *
    * @exception DataLinkException Connection Failure Exception.
    *
    * @see java.net.HttpURLConnection#getInputStream
    * @see java.io.InputStream
    */
   public InputStream dlGetContent () throws DataLinkException {
      try {
         // Reads the connection made by dlOpenConnection, so the constructor must have succeeded
         // before this is called.
         return httpClient.getInputStream ();
      } catch (IOException e) {
         // construct the DataLinkException
         String ecode     = eh.GENERALDLERRORCODE;
         Object[] args    = { null };

         // a subclass matches its listed ancestor; the last match, the narrowest, wins
         if ( e instanceof java.net.SocketException ) {
            ecode   = eh.SOCKETEXCEPTION;
        }

         if ( e instanceof java.net.NoRouteToHostException ) {
            ecode   = eh.NOROUTETOHOST;
            args[0] = datalinkServer;
         }

         if ( e instanceof java.net.ConnectException ) {
            ecode   = eh.SOCKETCONNECTFAILED;
            args[0] = datalinkServer;
         }

         if ( e instanceof java.net.BindException ) {
            ecode   = eh.SOCKETBINDFAILED;
            args[0] = null;
         }

         if ( e instanceof java.net.UnknownHostException ) {
            ecode   = eh.UNKNOWNHOST;
            args[0] = datalinkServer;
         }

         if ( e instanceof java.net.UnknownServiceException ) {
            ecode   = eh.UNKNOWNSERVICE;
            args[0] = null;
         }

         if ( e instanceof java.net.MalformedURLException ) {
            ecode   = eh.MALFORMEDURL;
            args[0] = datalinkURL;
         }

         if ( e instanceof java.io.InterruptedIOException ) {
            ecode   = eh.INTERRUPTEDIO;
            args[0] = null;
         }

         if ( e instanceof java.io.UnsupportedEncodingException ) {
            ecode   = eh.UNSUPPORTEDENCODING;
            args[0] = null;
         }

         if ( e instanceof java.io.EOFException ) {
            ecode   = eh.EOFERROR;
            args[0] = datalinkPath;
         }

         if ( e instanceof java.io.FileNotFoundException ) {
            ecode   = eh.FILENOTFOUND;
            args[0] = datalinkPath;
         }

         String errmsg;
         // Only codes whose message takes an argument set args[0]. The others use the stored
         // message unformatted.
         if (args[0] != null)
            errmsg = MessageFormat.format (eh.getErrorMessage (ecode), args);
         else
            errmsg = eh.getErrorMessage (ecode);

         throw new DataLinkException (errmsg, ecode);
      }
   }
   /**
    * Returns the length of the content (as if fetched from the URL).
    *
    * @return the value of the <code>getContentLength()</code> method
    * of the HttpURLConnection class.
    *
    * @exception DataLinkException Connection Failure Exception
    *
    * @see java.net.HttpURLConnection#getContentLength
    * @see #dlGetContent
    */
   public long dlGetContentLength () throws DataLinkException {
      // Checks the indicator, not httpClient, so this fails after dlCloseConnection even though
      // httpClient is still set.
      if (! dlIsConnected ()) {
         String ecode     = eh.FILECONNECTERRORCODE;
         throw new DataLinkException (eh.getErrorMessage (ecode), ecode);
      }
      else {
         // HttpURLConnection returns -1 when the length is unknown, and that value is passed
         // through as is.
         return httpClient.getContentLength ();
      }
   }

   /**
    * Opens the HTTP connection.
    *<p>
    * The response code of the server is fetched; a response code of -1 or
    * of 400 and above is mapped to an SQL state and reported as a
    * DataLinkException. After successfully opening the HTTP connection, the
    * connection indicator for this DataLinkHTTPConnection object is set to
    * "true", indicating that this connection is currently open.
    *
    * @exception DataLinkException Generated if we could not establish a
    * connection
    */
   public void dlOpenConnection () throws DataLinkException {
      // If the indicator is already set, the call does nothing, so repeated calls reuse the
      // existing connection.
      if (! dlIsConnected ()){
         try {
            urlIsReachable ();
            httpClient = (HttpURLConnection) dlURL.openConnection ();
            // The timeout also limits this connection's connect and each wait for data.
            httpClient.setConnectTimeout (connectionTimeout);
            httpClient.setReadTimeout (connectionTimeout);
            // fetch the response code from the server
            try {
                  // Fetching the response code makes the request, so network failures surface here
                  // as IOException.
                  responseCode = httpClient.getResponseCode();
                  // HttpURLConnection returns -1 when the response is not valid HTTP.
                  if(responseCode == -1){
                      String ecode = eh.HTTPRESPONSEERRORCODE;
                      throw new DataLinkException(eh.getErrorMessage(ecode), ecode);
                  }
                  else if(responseCode >= 400){
                      // This is the fallback code for any 4xx or 5xx status without its own entry.
                      // For example, 419 or 599 both end up as "01H00".
                      String ecode = eh.GENERALDLERRORCODE;
                      // Statuses from 400 to 499 map to their own codes, except 419 and anything
                      // above 420, which fall back to "01H00".
                      if(responseCode < 500) {
                          if(responseCode == 400)
                              ecode   = "01H60";
                          else if(responseCode == 401)
                              ecode   = "01H61";
                          else if(responseCode == 402)
                              ecode   = "01H62";
                          else if(responseCode == 403)
                              ecode   = "01H63";
                          else if(responseCode == 404)
                              ecode   = "01H64";
                          else if(responseCode == 405)
                              ecode   = "01H65";
                          else if(responseCode == 406)
                              ecode   = "01H66";
                          else if(responseCode == 407)
                              ecode   = "01H67";
                          else if(responseCode == 408)
                              ecode   = "01H68";
                          else if(responseCode == 409)
                              ecode   = "01H69";
                          else if(responseCode == 410)
                              ecode   = "01H10";
                          else if(responseCode == 411)
                              ecode   = "01H11";
                          else if(responseCode == 412)
                              ecode   = "01H12";
                          else if(responseCode == 413)
                              ecode   = "01H13";
                          else if(responseCode == 414)
                              ecode   = "01H14";
                          else if(responseCode == 415)
                              ecode   = "01H15";
                          else if(responseCode == 416)
                              ecode   = "01H16";
                          else if(responseCode == 417)
                              ecode   = "01H17";
                          else if(responseCode == 418)
                              ecode   = "01H18";
                          else if(responseCode == 420)
                              ecode   = "01H20";

                     }
                      else if(responseCode >= 500) {
                          // Only 500 to 505 and 520 to 526 have their own codes. Other 5xx
                          // statuses keep the fallback.
                          if(responseCode == 500)
                              ecode   = "01H70";
                          else if(responseCode == 501)
                              ecode   = "01H71";
                          else if(responseCode == 502)
                              ecode   = "01H72";
                          else if(responseCode == 503)
                              ecode   = "01H73";
                          else if(responseCode == 504)
                              ecode   = "01H74";
                          else if(responseCode == 505)
                              ecode   = "01H75";
                          else if(responseCode == 520)
                              ecode   = "01H30";
                          else if(responseCode == 521)
                              ecode   = "01H31";
                          else if(responseCode == 522)
                              ecode   = "01H32";
                          else if(responseCode == 523)
                              ecode   = "01H33";
                          else if(responseCode == 524)
                              ecode   = "01H34";
                          else if(responseCode == 525)
                              ecode   = "01H35";
                          else if(responseCode == 526)
                              ecode   = "01H36";
                      }
                      // Any status of 400 or above ends the open here, so the connect indicator
                      // stays false and the connection is dropped.
                      httpClient.disconnect ();
                      throw new DataLinkException (eh.getErrorMessage (ecode), ecode);
                  }
            } catch (IOException e) {
                  // construct the DataLinkException
                  String ecode     = eh.GENERALDLERRORCODE;
                  Object[] args    = { null };

                  // Same mapping as in dlGetContent. It applies to failures while reading the
                  // response code.
                  if ( e instanceof java.net.SocketException ) {
                     ecode   = eh.SOCKETEXCEPTION;
                  }

                  if ( e instanceof java.net.NoRouteToHostException ) {
                     ecode   = eh.NOROUTETOHOST;
                     args[0] = datalinkServer;
                  }

                  if ( e instanceof java.net.ConnectException ) {
                     ecode   = eh.SOCKETCONNECTFAILED;
                     args[0] = datalinkServer;
                  }

                  if ( e instanceof java.net.BindException ) {
                     ecode   = eh.SOCKETBINDFAILED;
                     args[0] = null;
                  }

                  if ( e instanceof java.net.UnknownHostException ) {
                     ecode   = eh.UNKNOWNHOST;
                     args[0] = datalinkServer;
                  }

                  if ( e instanceof java.net.UnknownServiceException ) {
                     ecode   = eh.UNKNOWNSERVICE;
                     args[0] = null;
                  }

                  if ( e instanceof java.net.MalformedURLException ) {
                     ecode   = eh.MALFORMEDURL;
                     args[0] = datalinkURL;
                  }

                  if ( e instanceof java.io.InterruptedIOException ) {
                     ecode   = eh.INTERRUPTEDIO;
                     args[0] = null;
                  }

                  if ( e instanceof java.io.UnsupportedEncodingException ) {
                     ecode   = eh.UNSUPPORTEDENCODING;
                     args[0] = null;
                  }

                  if ( e instanceof java.io.EOFException ) {
                     ecode   = eh.EOFERROR;
                     args[0] = datalinkPath;
                  }

                  if ( e instanceof java.io.FileNotFoundException ) {
                     ecode   = eh.FILENOTFOUND;
                     args[0] = datalinkPath;
                  }

                  String errmsg;
                  if (args[0] != null)
                     errmsg = MessageFormat.format (eh.getErrorMessage (ecode), args);
                  else
                     errmsg = eh.getErrorMessage (ecode);

                  throw new DataLinkException (errmsg, ecode);
         }

         // mark the connection open
         dlSetConnectIndicator (true);
         } catch (InterruptedIOException ee) {
            // construct the DataLinkException
            String ecode   = eh.INTERRUPTEDIO;
            String errmsg  = eh.getErrorMessage (ecode);

            throw new DataLinkException (errmsg, ecode);

         } catch (IOException e) {
            // construct the DataLinkException
            String ecode     = eh.GENERALDLERRORCODE;
            Object[] args    = { null };

            // This handler covers failures from openConnection itself, using the same mapping.
            if ( e instanceof java.net.SocketException ) {
               ecode   = eh.SOCKETEXCEPTION;
            }

            if ( e instanceof java.net.NoRouteToHostException ) {
               ecode   = eh.NOROUTETOHOST;
               args[0] = datalinkServer;
            }

            if ( e instanceof java.net.ConnectException ) {
               ecode   = eh.SOCKETCONNECTFAILED;
               args[0] = datalinkServer;
            }

            if ( e instanceof java.net.BindException ) {
               ecode   = eh.SOCKETBINDFAILED;
               args[0] = null;
            }

            if ( e instanceof java.net.UnknownHostException ) {
               ecode   = eh.UNKNOWNHOST;
               args[0] = datalinkServer;
            }

            if ( e instanceof java.net.UnknownServiceException ) {
               ecode   = eh.UNKNOWNSERVICE;
               args[0] = null;
            }

            if ( e instanceof java.net.MalformedURLException ) {
               ecode   = eh.MALFORMEDURL;
               args[0] = datalinkURL;
            }

            if ( e instanceof java.io.InterruptedIOException ) {
               ecode   = eh.INTERRUPTEDIO;
               args[0] = null;
            }

            if ( e instanceof java.io.UnsupportedEncodingException ) {
               ecode   = eh.UNSUPPORTEDENCODING;
               args[0] = null;
            }

            if ( e instanceof java.io.EOFException ) {
               ecode   = eh.EOFERROR;
               args[0] = datalinkPath;
            }

            if ( e instanceof java.io.FileNotFoundException ) {
               ecode   = eh.FILENOTFOUND;
               args[0] = datalinkPath;
            }

            String errmsg;
            if (args[0] != null)
               errmsg = MessageFormat.format (eh.getErrorMessage (ecode), args);
            else
               errmsg = eh.getErrorMessage (ecode);

            throw new DataLinkException (errmsg, ecode);
         }
      }
   }

   /**
   * Get the port number to connect to from the URL specified. If no explicit
   * port is specified: Default to port 80
   *
   * @param url data link url
   * @return the port number
   * @see java.net.URL
   * @exception DataLinkException when MALFORMED URL
   */
  protected int findPortInURL (String url) throws DataLinkException{
      // The superclass returns a negative value when the URL names no port.
      int port = super.findPortInURL (url);

      if (port < 0) {
         // if no port was explicitly specified, assume we use default port
         return 80;
      } else {
         // return the explicitly specified port
         return port;
      }
  }

  /**
   * Using address and port, tell whether this URL is reachable or not.
   *
   * @return true if reachable.
   * @exception IOException thrown if there is an connection problem
   */
  private boolean urlIsReachable () throws IOException {
     // A timeout of 0 is handled without a thread, because Thread.join(0) would wait forever
     // instead of not at all.
     if (connectionTimeout == 0) {
        try {
           // Tries every address the name resolves to, in order. The first successful connect
           // answers true.
           InetAddress[] addresses = InetAddress.getAllByName (datalinkServer);
           for (int i = 0 ; i < addresses.length ; i++) {
              try {
                 Socket s = new Socket (addresses[i], datalinkPort);
                 s = null; // discard socket; only used to test connect.
                 return true;
              } catch (SocketException e) {
                 // A SocketException on an address other than the last is swallowed so the next
                 // address can be tried. Only the last one is rethrown.
                 if (i == addresses.length-1) {
                    // all address tried: throw the last exception we saw & quit
                    throw e;
                 }
              }
           }
        } catch (UnknownHostException e) {
           throw e;
        }
        // Reached only if the name resolves to no addresses.
        return false;

     } else {

        // The following wrapper around the connect() call allows the time
        // limit to expire while the connect() is still running.

        // we need a finite time limit on how long we wait for the connect()
        // Connecting on a separate thread lets the wait be limited to connectionTimeout
        // milliseconds, even while the connect is still blocked.
        EstablishConnection tc = new EstablishConnection (this, datalinkServer, datalinkPort);
        tc.start();
        // wait for the connect()...
        try {
           // Waits at most connectionTimeout milliseconds. After that, the thread may still be
           // connecting.
           tc.join(connectionTimeout);
        } catch (InterruptedException e) {
           // not enough time to come back; keep the interrupt for the caller
           Thread.currentThread().interrupt();
        }

        // now see if the connect() happened

        // did an IOException occur when we were trying to connect?
        if (tc.getIOException() != null) {
           // A failure reported by the thread takes precedence over a timeout.
           throw tc.getIOException();
        }

        Socket s;
        // No socket yet means the time ran out. The flag set by forget makes the thread close any
        // socket it obtains later.
        if ((s = tc.getSocket()) == null) {
           // No, but give up on it to avoid a later racing condition.
           tc.forget();

           // Did the connection succeed despite our attempt to give up on it above?
           if ((s = tc.getSocket()) == null) {
              // A timeout is reported as InterruptedIOException, which dlOpenConnection's handlers
              // map to INTERRUPTEDIO.
              throw new java.io.InterruptedIOException();
           }
        }

        // The socket is not closed here; it is only dropped.
        s = null;    // here for clarity; garbage collection does the work
        return true;
     }
  }

  /**
   * Thread to establish TCP socket connection. Once the connection is
   * established, the socket can be fetched from this class.
   */
  private static class EstablishConnection extends Thread {

     /**
      * Host name as given; it is resolved inside run so that a slow lookup also falls under the
      * time limit.
      */
     String      actual_host;    // host address
     private final DataLinkHTTPConnection owner;

     int         actual_port;    // port number
     IOException ioException;    // any IOException that may have occurred
     Socket      sock;           // upon completion, the socket object
     /**
      * Set by forget when the waiting caller has given up. It tells run to stop trying addresses
      * and to close any socket it made.
      */
     boolean     close;

     /**
      * Opens a TCP socket connection.
      *
      * @param parent the connection that started this thread
      * @param host TCP address of the host
      * @param port TCP port number for the connection
      */
     EstablishConnection(DataLinkHTTPConnection parent, String host, int port) {
        // The thread name carries host and port, so a stuck connect can be identified in thread
        // dumps.
        super ("EstablishConnection (" + host + ":" + port + ")");
        owner = parent;
        try {
           // As a daemon, a connect that is still hanging does not keep the JVM from exiting. If
           // that is refused, an ordinary thread is used instead.
           setDaemon(true);
        } catch (SecurityException e) {
           // ignore this; just use a "regular" thread
        }
        actual_host = host;
        actual_port = port;
        ioException = null;
        sock = null;
        close = false;
     }

     /**
      * Connect to the port.
      */
     public void run() {
        try {
           InetAddress[] addresses = InetAddress.getAllByName (actual_host);
           for (int i=0 ; i < addresses.length ; i++) {
              try {
                 // Stops at the first address that accepts the connection.
                 sock = new Socket (addresses[i], actual_port);
                 break;
              } catch (SocketException e) {
                 // try all addresses before throwing the exception
                 if (i == addresses.length-1 || close) {
                    // all address tried: set socket to null & throw exception
                    sock = null;
                    // The exception is rethrown once the last address fails, or as soon as the
                    // caller has given up.
                    throw e;
                 }
              }
           }
        } catch (IOException e) {
           // Stored instead of thrown, because the caller reads it through getIOException after
           // join.
           ioException = e;
        }
        // after all this time, the requestor stopped waiting around...
        if (close && sock != null) {
           try {
              sock.close();
           } catch (IOException e) {
              // ignore
           }
           sock = null;
        }
     }

     /**
      * If an IOException had occurred, return it. Otherwise null.
      */
     IOException getIOException() {
        return ioException;
     }

     /**
      * Get the socket.
      */
     Socket getSocket() {
        return sock;
     }

     /**
      * The thread calling this is no longer waiting for the results;
      * clean up any open sockets, et al.
      */
     void forget() {
        // Only sets the flag. The socket is released by run when it finishes, not by this call.
        close = true;
     }
  }
}
