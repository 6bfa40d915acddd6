package AlbeRix;

import java.io.OutputStream;

/** An output stream written in segments, with its byte counters. */
interface SegmentedStream {
    /**
     * The count last set through setBytesWritten.
     */
    long getBytesWritten();

    void setBytesWritten(long bytesWritten);

    OutputStream asOutputStream();

    long getTotalBytes();
}
