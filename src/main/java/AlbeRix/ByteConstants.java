/*
 * Holds one shared zero-length byte array for empty results.
 */
package AlbeRix;

final class ByteConstants {
    static final byte[] EMPTY = new byte[0];

    private ByteConstants() {
    }
}
