package AlbeRix;

import java.util.ArrayList;

/** Result details of a prepared statement: the SOQL select list, the alias map, the binary columns left out and the positions of the columns returned. */
public class ResultMetadata
{
    /**
     * binaryFields and ordinals hold column positions.
     */
    public ResultMetadata(String selectList, String aliasMap, ArrayList<Integer> binaryFields, ArrayList<Integer> ordinals)
    {
    }
}
