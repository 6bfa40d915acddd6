package AlbeRix;

import java.io.OutputStream;

/** A byte sink that carries the deflate options of the stream written to it. */
class OutputSink extends ByteSink {

    OutputSink(OutputStream out, DeflateOptions options) {
        // Without options, the sink gets a new DeflateOptions with its defaults.
        super(out, options == null ? new DeflateOptions() : options);
    }
}
