/*
 * Decompresses 7z LZMA2 data from getValueAt(0) into getTableEntry(0); I/O failures become
 * SshException.
 */
package AlbeRix;

import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMA2InputStream;

/** 7z LZMA2 decompression (org.tukaani.xz). */
class Lzma2Decoder extends AbstractCoder {

    Lzma2Decoder() {
        super(0x21L);
    }

    @Override
    public void encode() throws SshException {
        InputChannel reader = getValueAt(0);
        OutputChannel writer = getTableEntry(0);
        byte[] props = getCoderInfo().properties;
        // A property byte below 40 maps through Lzma2Encoder.dictSizeOf, e.g. 18 gives 2 << 20 (2
        // MiB) and 19 gives 3 << 20 (3 MiB); with no property byte the size is 1 << 26 (64 MiB).
        int dictSize = (props != null && props.length > 0 && props[0] < 40) ? Lzma2Encoder.dictSizeOf(props[0]) : 1 << 26;
        try {
            InputStream in = new LZMA2InputStream(reader.getInputStream(), dictSize);
            CopyCoder.copy(in, writer);
        } catch (IOException e) {
            throw new SshException(e);
        }
    }
}
