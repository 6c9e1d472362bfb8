import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataLinkUDFTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List<HttpServer> servers = new ArrayList<HttpServer>();
    private List<AutoCloseable> sockets = new ArrayList<AutoCloseable>();

    @After
    public void stopServers() throws Exception
    {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        for (AutoCloseable socket : sockets) {
            socket.close();
        }
    }

    // Starts an HTTP server on loopback; returns the URL of its root, without the last slash.
    private String serve(HttpHandler handler) throws Exception
    {
        // Port 0 binds any free port, so the real port is read back from the server afterwards.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0);
        server.createContext("/",handler);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Answers /status/N with status N and no body, any other path with body.
    private String serveBody(byte[] body) throws Exception
    {
        return serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/status/")) {
                // substring(8) skips the 8 characters of "/status/"; a length of -1 sends the
                // status with no body.
                exchange.sendResponseHeaders(Integer.parseInt(path.substring(8)),-1);
            }
            else {
                exchange.sendResponseHeaders(200,body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
    }

    // Calls the function as GetDLBinary does: a new DataLinkUDF and a null ninth argument.
    private static DataLinkUDF call(String scheme, String server, String path, String url,
                                    String proxyHost, String proxyPort, String proxyType, int timeout)
    {
        // Uses a new instance on each call, so a state or message from one call cannot show up in
        // the next.
        DataLinkUDF udf = new DataLinkUDF();
        udf.getDLBinary(scheme,server,path,url,proxyHost,proxyPort,proxyType,timeout,null);
        return udf;
    }

    private static DataLinkUDF call(String scheme, String server, String path, String url, int timeout)
    {
        return call(scheme,server,path,url,null,null,null,timeout);
    }

    private static void assertState(DataLinkUDF udf, String state, String inMessage)
    {
        assertEquals(state,udf.getSQLstate());
        // The message is the assertion text, so a failure shows it; a null message fails with a
        // NullPointerException instead.
        assertTrue(udf.getSQLmessage(),udf.getSQLmessage().contains(inMessage));
        // A call that sets a state must leave result 9 unset.
        assertNull(udf.getBlob(9));
    }

    private static byte[] randomBytes(int size)
    {
        byte[] data = new byte[size];
        // Seeding with the size gives the same bytes on every run for a given size.
        new Random(size).nextBytes(data);
        return data;
    }

    private File fileWith(byte[] data) throws Exception
    {
        File f = tmp.newFile();
        Files.write(f.toPath(),data);
        return f;
    }

    // Runs fn with the system property os.name set to osName, and puts it back.
    private static void withOsName(String osName, Runnable fn)
    {
        String saved = System.getProperty("os.name");
        System.setProperty("os.name",osName);
        try {
            fn.run();
        }
        finally {
            System.setProperty("os.name",saved);
        }
    }

    @Test
    public void localFileComesBackByteForByte() throws Exception
    {
        // Larger than the function's 512 KB buffer, so the buffer is written out when full.
        byte[] data = randomBytes(600 * 1024 + 7);
        File f = fileWith(data);
        // A null scheme must read a local file just as FILE does.
        for (String scheme : new String[] {"FILE", null}) {
            DataLinkUDF udf = call(scheme,null,f.getPath(),f.getPath(),0);
            assertNull(udf.getSQLstate());
            assertArrayEquals(data,udf.getBlob(9).toByteArray());
        }
    }

    @Test
    public void noLinkGivesNullAndNoState()
    {
        // Null, empty and " - " all mean no link: null result and no state.
        for (String url : new String[] {null, "", " - "}) {
            DataLinkUDF udf = call("FILE",null,"/nowhere",url,0);
            assertNull(udf.getBlob(9));
            assertNull(udf.getSQLstate());
        }
    }

    @Test
    public void unknownSchemeGives01H02()
    {
        assertState(call("FTP","host","/f","ftp://host/f",0),"01H02","scheme");
    }

    @Test
    public void missingFileAndDirectoryAreReportedWithTheirPath() throws Exception
    {
        String missing = new File(tmp.getRoot(),"missing.bin").getPath();
        assertState(call("FILE",null,missing,missing,0),"01H80",missing);
        String dir = tmp.newFolder().getPath();
        assertState(call("FILE",null,dir,dir,0),"01H85",dir);
    }

    @Test
    public void dfsReadsItsPathOnAixOnly() throws Exception
    {
        byte[] data = randomBytes(3000);
        File f = fileWith(data);
        withOsName("AIX",() -> {
            DataLinkUDF udf = call("DFS",null,f.getPath(),"dfs://" + f.getPath(),0);
            assertNull(udf.getSQLstate());
            assertArrayEquals(data,udf.getBlob(9).toByteArray());
        });
        // On anything but AIX, DFS fails with 01H98 before the URL "x" is ever used.
        withOsName("Linux",() -> assertState(call("DFS",null,f.getPath(),"x",0),"01H98","AIX"));
    }

    @Test
    public void uncReadsServerAndPathOnWindowsOnly() throws Exception
    {
        byte[] data = randomBytes(2000);
        // Elsewhere than on Windows, \\srv\dir\name.bin is one file name in the working directory.
        File unc = new File(System.getProperty("user.dir"),"\\\\srv\\dir\\name.bin");
        Files.write(unc.toPath(),data);
        try {
            withOsName("Windows 10",() -> {
                // The part from the last \ to the last ; is dropped; both time paths are taken.
                for (int timeout : new int[] {0, 5}) {
                    DataLinkUDF udf = call("UNC","srv","\\dir\\tok;name.bin","x",timeout);
                    assertNull(udf.getSQLmessage(),udf.getSQLstate());
                    assertArrayEquals(data,udf.getBlob(9).toByteArray());
                }
                // The message must name the whole UNC path built from server and path.
                assertState(call("UNC","srv","\\dir\\other.bin","x",0),"01H80","\\\\srv\\dir\\other.bin");
            });
        }
        finally {
            // The file sits in the working directory, not the temporary folder, so it is removed
            // even when an assertion fails.
            unc.delete();
        }
        withOsName("Linux",() -> assertState(call("UNC","srv","\\dir\\name.bin","x",0),"01H97","Windows"));
    }

    @Test
    public void httpBodyComesBackByteForByteWithAndWithoutTimeout() throws Exception
    {
        byte[] body = randomBytes(5000);
        String url = serveBody(body) + "/f";
        for (int timeout : new int[] {0, 5}) {
            DataLinkUDF udf = call("HTTP","127.0.0.1","/f",url,timeout);
            assertNull(udf.getSQLmessage(),udf.getSQLstate());
            assertArrayEquals(body,udf.getBlob(9).toByteArray());
        }
    }

    @Test
    public void httpErrorStatusGivesItsState() throws Exception
    {
        String root = serveBody(new byte[1]);
        assertState(call("HTTP","127.0.0.1","/status/404",root + "/status/404",0),"01H64","404");
        // Timeout 5 here and 0 above, so the error status is checked on both timeout paths.
        assertState(call("HTTP","127.0.0.1","/status/500",root + "/status/500",5),"01H70","500");
    }

    @Test
    public void httpConnectRefusedNamesTheServer() throws Exception
    {
        int port;
        // Binds and closes again to get a port that nothing listens on, so a connect is refused.
        try (ServerSocket ss = new ServerSocket(0,1,InetAddress.getLoopbackAddress())) {
            port = ss.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/f";
        for (int timeout : new int[] {0, 5}) {
            assertState(call("HTTP","127.0.0.1","/f",url,timeout),"01H32","127.0.0.1");
        }
    }

    @Test(timeout = 20000)
    public void httpConnectTimeoutGives01H91() throws Exception
    {
        // A listener that accepts nothing, with its backlog filled: a further connect hangs.
        ServerSocket ss = new ServerSocket(0,1,InetAddress.getLoopbackAddress());
        sockets.add(ss);
        boolean full = false;
        // With backlog 1 and nothing accepted, the connects queue until one waits its full 300 ms;
        // at most 10 tries.
        for (int i = 0; i < 10 && !full; i++) {
            Socket s = new Socket();
            sockets.add(s);
            try {
                s.connect(ss.getLocalSocketAddress(),300);
            }
            catch (SocketTimeoutException e) {
                full = true;
            }
        }
        // Fails here rather than hanging later if this system never lets a connect time out.
        assertTrue(full);
        String url = "http://127.0.0.1:" + ss.getLocalPort() + "/f";
        // A timeout of 1 second; the test's 20 s limit stops the test if the function waits for
        // good.
        assertState(call("HTTP","127.0.0.1","/f",url,1),"01H91","timed out");
    }

    @Test(timeout = 20000)
    public void httpAnswerThatStallsTimesOutAndACutBodyGives01H00() throws Exception
    {
        // A listener that accepts nothing: the connect is made, no answer comes.
        ServerSocket ss = new ServerSocket(0,50,InetAddress.getLoopbackAddress());
        sockets.add(ss);
        String url = "http://127.0.0.1:" + ss.getLocalPort() + "/f";
        assertState(call("HTTP","127.0.0.1","/f",url,1),"01H91","timed out");

        // /stall sends 10 of its 100 bytes and waits; /cut ends a chunked body without its end.
        String root = serve(exchange -> {
            boolean stall = exchange.getRequestURI().getPath().equals("/stall");
            // For HttpServer a length of 0 means a chunked body; /stall declares 100 bytes and
            // sends only 10.
            exchange.sendResponseHeaders(200,stall ? 100 : 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            if (stall) {
                try {
                    // 2 s is longer than the 1 s timeout the call is given.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e) {}
            }
            // Throwing ends the exchange without finishing the body, so the client sees a cut
            // response.
            throw new RuntimeException("connection dropped");
        });
        assertState(call("HTTP","127.0.0.1","/stall",root + "/stall",1),"01H91","timed out");
        assertState(call("HTTP","127.0.0.1","/cut",root + "/cut",1),"01H00","general");
    }

    @Test
    public void proxyIsUsedAndAnEmptyProxyHostClearsIt() throws Exception
    {
        byte[] body = randomBytes(4000);
        String url = serveBody(body) + "/f";
        byte[] proxied = "from the proxy".getBytes(StandardCharsets.US_ASCII);
        List<String> seen = new ArrayList<String>();
        String proxy = serve(exchange -> {
            // A request through a proxy carries the absolute URL as its request URI.
            seen.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200,proxied.length);
            exchange.getResponseBody().write(proxied);
            exchange.close();
        });
        // The proxy port is the text after the last colon of the proxy's URL.
        String proxyPort = proxy.substring(proxy.lastIndexOf(':') + 1);
        // The JDK sends requests for loopback hosts past the proxy unless this is set empty.
        String saved = System.setProperty("http.nonProxyHosts","");
        try {
            DataLinkUDF udf = call("HTTP","127.0.0.1","/f",url,"127.0.0.1",proxyPort,"PROXY",0);
            assertNull(udf.getSQLmessage(),udf.getSQLstate());
            assertArrayEquals(proxied,udf.getBlob(9).toByteArray());
            // Exactly one request, for the full target URL, must reach the proxy.
            assertEquals(List.of(url),seen);

            // An empty proxy host must clear proxySet, proxyHost and proxyPort so that the request
            // goes direct; the proxy still has only one request.
            udf = call("HTTP","127.0.0.1","/f",url,"",null,null,0);
            assertArrayEquals(body,udf.getBlob(9).toByteArray());
            assertNull(System.getProperty("proxySet"));
            assertNull(System.getProperty("proxyHost"));
            assertNull(System.getProperty("proxyPort"));
            assertEquals(1,seen.size());
        }
        finally {
            // setProperty returned the previous value; null means the property was unset before.
            if (saved == null) {
                System.clearProperty("http.nonProxyHosts");
            }
            else {
                System.setProperty("http.nonProxyHosts",saved);
            }
        }
    }

    @Test
    public void wrongProxyTypeOnTheFirstCallGives01H95() throws Exception
    {
        // A JVM of its own through the start, so that this is the first call in it.
        String classes = Paths.get(DataLinkUDF.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"),"bin","java").toString(),
                                       "-cp",classes,"GetDLBinary","HTTP","127.0.0.1","/f","http://127.0.0.1:1/f",
                                       "127.0.0.1","3128","WRONG","0").start();
        // The child process gets no input.
        p.getOutputStream().close();
        String err;
        // Standard error is read to its end before waitFor, so a full pipe cannot block the child.
        try (InputStream in = p.getErrorStream()) {
            err = new String(in.readAllBytes(),StandardCharsets.UTF_8);
        }
        // GetDLBinary exits with 1 whenever the call sets a state.
        assertEquals(1,p.waitFor());
        assertEquals("SQLSTATE 01H95: The proxy type must be PROXY or SOCKS.",err.trim());
    }

}
