// Stand-in for the database server's Java routine interface (not the server's code): a BLOB
// that keeps the bytes written to it in memory.
package COM.ibm.db2.app;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class Blob extends Lob
{

    private ByteArrayOutputStream content = new ByteArrayOutputStream();

    public OutputStream getOutputStream() throws Exception
    {
        return content;
    }

    public byte[] toByteArray()
    {
        return content.toByteArray();
    }

}
