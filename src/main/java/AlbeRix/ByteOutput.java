/*
 * Receives byte ranges given as array, offset and length, and supports flushing.
 */
package AlbeRix;

public interface ByteOutput {
    void write(byte[] b, int offset, int len);

    void flush();
}
