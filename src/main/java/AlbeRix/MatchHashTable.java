/*
 * Keeps the latest position seen for each hash of the 2-, 3- and 4-byte prefix. Per position,
 * calcHashes runs first, the getHash*Pos reads then give the previous holder of each hash, and
 * updateTables stores the new position; normalize gives all three tables the same offset.
 */
package AlbeRix;

/** Hash tables of the latest position of each 2-, 3- and 4-byte prefix (CRC-based hashes). */
class MatchHashTable {
    private static final int HASH_2_SIZE = 1 << 10;
    private static final int HASH_2_MASK = HASH_2_SIZE - 1;
    private static final int HASH_3_SIZE = 1 << 16;
    private static final int HASH_3_MASK = HASH_3_SIZE - 1;

    private final int hash4Mask;
    private final int[] hash2Table = new int[HASH_2_SIZE];
    private final int[] hash3Table = new int[HASH_3_SIZE];
    private final int[] hash4Table;
    private int hash2Value = 0;
    private int hash3Value = 0;
    private int hash4Value = 0;

    MatchHashTable(int dictSize) {
        // The hash4 mask is dictSize - 1 with low bits filled, halved, at least 0xFFFF, and halved
        // again above 2^24: dictSize 2^23 gives 0x3FFFFF (4,194,304 slots), 2^26 gives 2^24 - 1,
        // and 4096 gives 0xFFFF.
        int h = dictSize - 1;
        h |= h >>> 1;
        h |= h >>> 2;
        h |= h >>> 4;
        h |= h >>> 8;
        h >>>= 1;
        h |= 0xFFFF;
        if (h > (1 << 24)) {
            h >>>= 1;
        }
        hash4Table = new int[h + 1];
        hash4Mask = h;
    }

    void calcHashes(byte[] buf, int off) {
        // Reads buf[off] through buf[off + 3], so four bytes must be there; each wider hash
        // extends the running value of the narrower one.
        int temp = ByteMixer.crc32(0, buf[off]) ^ (buf[off + 1] & 0xFF);
        hash2Value = temp & HASH_2_MASK;
        temp ^= (buf[off + 2] & 0xFF) << 8;
        hash3Value = temp & HASH_3_MASK;
        temp ^= ByteMixer.crc32(0, buf[off + 3]) << 5;
        hash4Value = temp & hash4Mask;
    }

    int getHash2Pos() {
        return hash2Table[hash2Value];
    }

    int getHash3Pos() {
        return hash3Table[hash3Value];
    }

    int getHash4Pos() {
        return hash4Table[hash4Value];
    }

    void updateTables(int pos) {
        hash2Table[hash2Value] = pos;
        hash3Table[hash3Value] = pos;
        hash4Table[hash4Value] = pos;
    }

    void normalize(int offset) {
        LzMatchFinder.normalize(hash2Table, offset);
        LzMatchFinder.normalize(hash3Table, offset);
        LzMatchFinder.normalize(hash4Table, offset);
    }
}
