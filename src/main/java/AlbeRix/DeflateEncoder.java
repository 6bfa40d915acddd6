package AlbeRix;

import java.util.zip.Deflater;

/** Raw deflate at the level given by the sink's options. */
class DeflateEncoder extends DataEncoder {

    DeflateEncoder(ByteSink sink) {
        // Without options the stream uses Deflater's default compression level.
        super(sink, sink.getOptions() == null ? Deflater.DEFAULT_COMPRESSION : sink.getOptions().level);
    }
}
