package AlbeRix;

import java.util.zip.CRC32;

/** CRC-32 of the bytes passed to update. */
class Checksum extends CRC32 {
}
