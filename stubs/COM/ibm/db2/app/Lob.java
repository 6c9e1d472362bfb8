// Stand-in for the database server's Java routine interface (not the server's code).
package COM.ibm.db2.app;

public abstract class Lob
{

    public static Blob newBlob() throws Exception
    {
        return new Blob();
    }

}
