/*
 * Declares a sink that writes values one call at a time: single bytes, counts, text, string fields
 * and pairs, boolean flag arrays, long pairs, byte blobs and mixed records, most of them tagged
 * with an int id.
 */
package AlbeRix;

public interface BinaryWriter
{
    void writeByte(int value);

    void writeStringField(int id, String value);

    void writeBooleanArray(int id, int count, boolean[] flags);

    void writePair(String first, String second);

    void writeTriple(int id, String first, String second);

    void writeLongs(int id, long first, long second, int flags);

    void writeRecord(String first, String second, String third, int number, String fourth, long size,
            int flags, String fifth, String sixth, boolean enabled);

    void writeBytesRecord(byte[] data, String first, String second, String third, boolean[] flags);

    void writeText(String text);

    void writeCount(int count);

    void writeBlob(int id, long offset, int length, byte[] data);
}
