package AlbeRix;

import java.io.IOException;

import org.tukaani.xz.FinishableOutputStream;
import org.tukaani.xz.FinishableWrapperOutputStream;
import org.tukaani.xz.LZMA2Options;

/** 7z LZMA2 compression (org.tukaani.xz); the dictionary size byte is stored in the CoderInfo. */
class Lzma2Encoder extends AbstractCoder {

    Lzma2Encoder() {
        super(0x21L);
    }

    @Override
    public void encode() throws SshException {
        InputChannel reader = getValueAt(0);
        OutputChannel writer = getTableEntry(0);
        try {
            LZMA2Options options = new LZMA2Options();
            // Set before any data is written, from the dictionary size the options actually use.
            getCoderInfo().properties = new byte[] { dictSizeByte(options.getDictSize()) };
            // The wrapper lets finish() end the LZMA2 data without closing the writer's stream.
            FinishableOutputStream out = options.getOutputStream(new FinishableWrapperOutputStream(writer.getOutputStream()));
            CopyCoder.copy(reader, out);
            out.finish();
            writer.getOutputStream().flush();
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    /** The LZMA2 property byte: the smallest 2^n or 3*2^n (n >= 11) that holds dictSize. */
    static byte dictSizeByte(int dictSize) {
        int b = 0;
        while (b < 40 && dictSizeOf(b) < dictSize) {
            b++;
        }
        return (byte) b;
    }

    static int dictSizeOf(int b) {
        if (b >= 40) {
            return -1;
        }
        // Even b gives 2^(b/2+12), odd b gives 3*2^(b/2+11); e.g. 0 gives 4096, 1 gives 6144, 22
        // gives 8 MiB.
        return (2 | (b & 1)) << (b / 2 + 11);
    }
}
