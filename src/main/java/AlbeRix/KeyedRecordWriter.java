/*
 * Sink for output keyed by a string id. Each call writes one item under that id, ranging from
 * flags and indexed strings to table descriptions, binary data and an end marker. The encoding is
 * left to implementations.
 */
package AlbeRix;

public interface KeyedRecordWriter
{
	  void writeBoolean(String id, boolean val);
	  
	  void writeBooleanArray(String id, boolean[] val);
	    
	  void writeStringAt(String id, int index, String val);  
	  
	  void writeBooleanArrayAt(String id, int index, boolean[] val);  
	  
	  void writeStringIndexed(String id, int index, String val);
	  
	  void writeName(String id);
	  
	  void writeStringTagged(String id, int index, String val);
	  
	  void writeFourStrings(String id, int idx, String val, String len);
	  
	  void writeBinary(String id, byte[] val, String doc, String cnt, String version, boolean[] meta);
	  
	  void writeTable(String id, String tbl, String clientID, int[] types, String[] names, String[] scales, String[] precisions);
	    
	  void writePair(String id, String val);
	  
	  void writeEnd(String id);
	  
	  void writeLongBinary(String id, long len, byte[] val);
}
