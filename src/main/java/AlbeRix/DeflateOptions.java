package AlbeRix;

import java.util.zip.Deflater;

/** Options of a deflate stream. */
class DeflateOptions {
    /**
     * DEFAULT_COMPRESSION is -1; explicit levels run from 0 to 9.
     */
    int level = Deflater.DEFAULT_COMPRESSION;

    DeflateOptions() {
    }

    DeflateOptions(int level) {
        this.level = level;
    }
}
