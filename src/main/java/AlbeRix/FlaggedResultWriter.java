/*
 * Declares a result sink for ints, id-tagged boolean arrays, rows, flagged string arrays and sized
 * byte blocks.
 */
package AlbeRix;

public interface FlaggedResultWriter
{
    void writeBooleans(int id, boolean[] flags);

    void writeInt(int value);

    void writeRow(String name, int first, int second, String text, boolean[] flags);

    void writeStrings(String[] values, boolean[] flags);

    void writeBytes(byte[] data, String name, long size, int flags);
}
