/*
 * Declares void operations whose first argument is always a String, followed by further strings,
 * flags, index or value arrays, longs or byte data. The interface holds no state and fixes no
 * order of calls, so both are left to each implementer.
 */
package AlbeRix;

public interface ApiOperations
{
    void callWithNames(String s, String s1, String s2, String[] values);
    
    void describeObject(String s);
    
    void setFlags(String s, int n, boolean[] b);
    
    void invokeFull(String s, String s1, String s2, boolean b, int[] n, String[] strings);
    
    void invokeMedium(String s, String s1, boolean b, int[] n, String[] strings);
    
    /**
     * Takes three string arrays around a single int array, the widest of the invoke variants along
     * with invokeEightMixed.
     */
    void invokeEight(String s, String s1, String s2, boolean b, String[] strings, String[] strings1, int[] i, String[] strings2);
    
    void invokeMediumB(String s, String s1, boolean b, int[] i, String[] strings);
    
    void closeObject(String s);
    
    void setRange(String s, String s1, int i1, int i2, String s2);
    
    void setIndexedName(String s, int i, String s1);
    
    void invokeMediumC(String s, String s1, boolean b, int[] i, String[] strings);
    
    void invokeLong(String s, String s1, long n, boolean b, String[] strings, int[] i, String[] strings1);
    
    void invokeArrays(String s, String s1, boolean b, String[] strings, int[] i, String[] strings1);
    
    void invokeArraysB(String s, String s1, boolean b, String[] strings, int[] i, String[] strings1);
    
    void invokeFullB(String s, String s1, String s2, boolean b, int[] i, String[] strings);
    
    /**
     * Unlike invokeLong, carries three separate booleans between the long and the arrays.
     */
    void invokeLongFlags(String s, String s1, long n, boolean b, boolean b1, boolean b2, String[] strings, int[] i, String[] strings1);
    
    void setIndexedPair(String s, int i, String s1, String s2);
    
    void setIndexedNameB(String s, int i, String s1);
    
    void writeBytes(String s, byte[] by, String s1, String s2, String s3, boolean[] b);
    
    void invokeSeven(String s, String s1, String s2, int[] n, String[] strings, String[] strings1, String[] strings2);
    
    void setPair(String s, String s1);
    
    void setPairIndex(String s, String s1, int i);
    
    /**
     * Takes an explicit byte count next to the byte array; the declaration does not tie the two
     * together.
     */
    void setPairBytes(String s, String s1, int byteCount, long n, byte[] by);
    
    void invokeEightMixed(String s, String s1, int i, String s2, String s3, String[] strings, String[] strings1, boolean[] b);
}
