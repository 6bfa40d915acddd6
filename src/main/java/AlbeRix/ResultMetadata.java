package AlbeRix;

import java.util.ArrayList;

/** Result details of a prepared statement: the SOQL select list, the alias map, the binary columns left out and the positions of the columns returned. */
public class ResultMetadata
{
    public final String selectList;
    public final String aliasMap;
    public final ArrayList<Integer> binaryFields;
    public final ArrayList<Integer> ordinals;

    public ResultMetadata(String selectList, String aliasMap, ArrayList<Integer> binaryFields, ArrayList<Integer> ordinals)
    {
        this.selectList = selectList;
        this.aliasMap = aliasMap;
        this.binaryFields = binaryFields;
        this.ordinals = ordinals;
    }
}
