package AlbeRix;

import java.io.ByteArrayOutputStream;

/** In-memory buffer of the current segment. */
class ByteSegmentBuffer extends ByteArrayOutputStream {
}
