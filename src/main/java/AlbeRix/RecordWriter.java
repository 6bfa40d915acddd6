/*
 * Declares eleven void write operations through which sizes, tags, names, flags, records, blobs
 * and byte ranges reach an implementation; the interface itself fixes no calling order.
 */
package AlbeRix;

public interface RecordWriter {

    public void writeSize(int size);

    public void writeText(int status, String tag);

    public void writeFlags(int flagid, int cksum, boolean[] flags);

    public void writeAttribute(String key, String value);

    public void writeNamed(int length, String tag, String name);

    public void writeRange(int index1, long index2, long size, int tagseq);

    public void writeRecord(String tag, String field0, String field1, int field2, String field3,
                            String field4, long tagseq, String tagserial, String field5,
                            String field6, boolean field7, String segseq);

    public void writeBlob(byte[] blob, String name, String sparseencoding, String invertedencoding,
			  boolean[] datasize);

    public void writeName(String name);

    public void writeEnd(int seglen);

    /**
     * The long offset and int count are passed with the buffer; the interface sets no rule tying
     * count to the buffer length.
     */
    public void writeBytes(int seq, long offset, int count, byte[] buffer);


}
