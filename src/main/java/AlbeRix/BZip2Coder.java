/*
 * Runs the 7z BZip2 step of a coder chain: when built for encoding it compresses input channel 0
 * into output channel 0, otherwise it decompresses it. Any IOException is rethrown as
 * SshException.
 */
package AlbeRix;

import java.io.IOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/** The 7z BZip2 method (commons-compress). */
class BZip2Coder extends AbstractCoder {
    private final boolean encoding;

    BZip2Coder(boolean encode) {
        super(0x040202L);
        this.encoding = encode;
    }

    @Override
    public void encode() throws SshException {
        InputChannel reader = getValueAt(0);
        OutputChannel writer = getTableEntry(0);
        try {
            if (encoding) {
                BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(writer.getOutputStream());
                CopyCoder.copy(reader, out);
                // finish writes the last compressed block and the end-of-stream marker; without it
                // the output would be incomplete.
                out.finish();
                writer.getOutputStream().flush();
            } else {
                BZip2CompressorInputStream in = new BZip2CompressorInputStream(reader.getInputStream());
                CopyCoder.copy(in, writer);
            }
        } catch (IOException e) {
            throw new SshException(e);
        }
    }
}
