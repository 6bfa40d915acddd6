/*
 * Declares callbacks that take values by integer index or by name, table, row and span writes that
 * carry name and index pairs, and a blob write with flags. No state or call order is set here.
 */
package AlbeRix;

public interface DataHandler
{
    public void setIndexedValue(int i, String s);

    public void setNamedValue(String s, int i, String s1);

    public void setIndexedLabel(int i, String s);

    public void setIndexedText(int i, String s);

    public void setNamedIndex(String s, int i);

    public void setIndexedPair(int i, String s, String s1);

    public void writeTable(String s, int i, String s1, int j, String s2, int ai[]);

    public void writeRow(String s, int i, String s1, int j, String s2);

    public void writeSpan(String s, int i, String s1, int j, String s2, int k, int l);

    public void writeBlob(byte abyte0[], String s, String s1, String s2, boolean aflag[]);

    public void writeName(String s);
}
