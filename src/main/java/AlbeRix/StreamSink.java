package AlbeRix;

import java.io.OutputStream;

/** A byte sink on a plain output stream; options may be null (default level). */
class StreamSink extends ByteSink {

    /**
     * Adds nothing to ByteSink; out and options pass through unchanged.
     */
    StreamSink(OutputStream out, DeflateOptions options) {
        super(out, options);
    }
}
