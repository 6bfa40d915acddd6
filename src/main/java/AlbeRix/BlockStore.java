package AlbeRix;

import java.io.OutputStream;

/** Receives the segments of a split stream. */
interface BlockStore {
    /** Opens the output of a segment; may return null when the segment is only stored whole. */
    OutputStream openSegment(int itemIndex, String location);

    /**
     * Appends len bytes of buf, starting at off, to the segment of itemIndex.
     */
    void writeSegment(int itemIndex, byte[] buf, int off, int len);

    void storeSegment(int itemIndex, byte[] wholeSegment);
}
