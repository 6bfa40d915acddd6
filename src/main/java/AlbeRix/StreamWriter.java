/*
 * Declares writes keyed by a name that carry text, values, keys, flag arrays, byte ranges or
 * blobs, plus a write of an object with a string.
 */
package AlbeRix;

public interface StreamWriter
{
    void writeNamedText(String s, int i, String s1);

    void writeNamedValue(String s, int i, String s1);

    void writeNamedKey(String s, int i, String s1);

    void writeNamedFlags(String s, int i, boolean aflag[]);

    void writeNamedBytes(String s, byte abyte0[], int i, int j);

    void writeNamedBlob(String s, byte abyte0[], int i, int j);

    void writeObject(Object obj, String s);
}
