// The start: does the database server's part of one call of DataLinkUDF.getDLBinary from the
// command line. Arguments in order: scheme, server, path, complete URL, proxy host, proxy port,
// proxy type, timeout in seconds; an empty argument stands for SQL NULL (a timeout of 0).

import COM.ibm.db2.app.Blob;

public class GetDLBinary
{

    public static void main(String[] args) throws Exception
    {
        String[] in = new String[8];
        for (int i = 0; i < in.length; i++) {
            in[i] = (i < args.length && args[i].length() > 0) ? args[i] : null;
        }
        int timeout = (in[7] == null) ? 0 : Integer.parseInt(in[7]);

        DataLinkUDF udf = new DataLinkUDF();
        udf.getDLBinary(in[0],in[1],in[2],in[3],in[4],in[5],in[6],timeout,null);

        Blob result = udf.getBlob(9);
        if (udf.getSQLstate() != null) {
            System.err.println("SQLSTATE " + udf.getSQLstate() + ": " + udf.getSQLmessage());
            System.exit(1);
        }
        if (result != null) {
            System.out.write(result.toByteArray());
            System.out.flush();
        }
        else {
            System.err.println("NULL");
        }
        System.exit(0);
    }

}
