/*
 * Callback sink for column and record output. Each method writes one fixed mix of ints, strings,
 * byte arrays and flags, and the encoding is left to implementations.
 */
package AlbeRix;

public interface ColumnWriter
{
    void writeColumn(String id, int cnt, String columnName);
    
    void writeInt(int val);
   
    void writeIntString(int val, String str);
   
    void writeStringPairs(String str1, String str2);
    
    void writeIntStringInt(int size, String message, int code);
   
    void writeIntStringAlt(int size, String message);
 
    void writeBytesRecord(byte[] val, String index, String fieldCount, String recordCount, boolean[] more);
    
    void writeIndex(int index);
    
    void writeString(String val); 
   
    void writeRawRecord(int index, long offset, int length, byte[] version, boolean more);
}
