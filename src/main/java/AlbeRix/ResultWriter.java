/*
 * Output sink of five calls, each writing one fixed mix of strings, a column index, a byte array
 * or mode flags. The encoding is left to implementations.
 */
package AlbeRix;

public interface ResultWriter
{
    void writeStringPair(String str1, String str2);
  
    void writeStringBinary(String status, String errCode, String errMsg, byte[] data);
    
    void writeStringQuad(String str1, String str2, String str3, String str4);
    
    void writeIndexedString(int columnIndex, String name);
    
    void writeStringArrays(String name, String[] type, String query, boolean[] modes);
}
