// Stand-in for the database server's Java routine interface (not the server's code): it keeps
// what a routine hands back, so that whoever called the routine can read it.
package COM.ibm.db2.app;

import java.util.HashMap;
import java.util.Map;

public abstract class UDF
{

    private Map<Integer,Blob> results = new HashMap<Integer,Blob>();
    private String sqlState = null;
    private String sqlMessage = null;

    public void set(int index, Blob value) throws Exception
    {
        results.put(index,value);
    }

    public void setSQLstate(String state) throws Exception
    {
        sqlState = state;
    }

    public void setSQLmessage(String message) throws Exception
    {
        sqlMessage = message;
    }

    public Blob getBlob(int index)
    {
        return results.get(index);
    }

    public String getSQLstate()
    {
        return sqlState;
    }

    public String getSQLmessage()
    {
        return sqlMessage;
    }

}
