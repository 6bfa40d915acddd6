/*
 * Compresses getValueAt(0) into getTableEntry(0) with default LZMA options and an end marker,
 * recording the five property bytes LzmaDecoder reads back.
 */
package AlbeRix;

import java.io.IOException;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** 7z LZMA compression (org.tukaani.xz); the coder properties are stored in the CoderInfo. */
class LzmaEncoder extends AbstractCoder {

    LzmaEncoder() {
        super(0x030101L);
    }

    @Override
    public void encode() throws SshException {
        InputChannel reader = getValueAt(0);
        OutputChannel writer = getTableEntry(0);
        try {
            LZMA2Options options = new LZMA2Options();
            LZMAOutputStream lzma = new LZMAOutputStream(writer.getOutputStream(), options, true);
            int dictSize = options.getDictSize();
            // The property byte comes first, then the dictionary size little-endian: 8 MiB
            // (0x800000) is stored as 00 00 80 00.
            getCoderInfo().properties = new byte[] {
                (byte) lzma.getProps(), (byte) dictSize, (byte) (dictSize >>> 8),
                (byte) (dictSize >>> 16), (byte) (dictSize >>> 24)
            };
            CopyCoder.copy(reader, lzma);
            // finish writes the end marker; the writer's stream is then flushed but not closed
            // here.
            lzma.finish();
            writer.getOutputStream().flush();
        } catch (IOException e) {
            throw new SshException(e);
        }
    }
}
