package AlbeRix;

import java.io.IOException;

import org.tukaani.xz.LZMAInputStream;

/** 7z LZMA decompression (org.tukaani.xz); needs the 5 property bytes in the CoderInfo. */
class LzmaDecoder extends AbstractCoder {

    LzmaDecoder() {
        super(0x030101L);
    }

    @Override
    public void encode() throws SshException {
        InputChannel reader = getValueAt(0);
        SecondaryEntry writer = getTableEntry(0);
        byte[] props = getCoderInfo().properties;
        if (props == null || props.length < 5) {
            throw new SshException("Missing LZMA properties");
        }
        // Bytes 1 to 4 are the dictionary size, low byte first; byte 0 is passed on as the LZMA
        // property byte.
        int dictSize = (props[1] & 0xff) | (props[2] & 0xff) << 8 | (props[3] & 0xff) << 16 | (props[4] & 0xff) << 24;
        // An expected size of zero or less counts as unknown, so the stream must then end with an
        // end marker.
        long size = writer.getExpectedSize() > 0 ? writer.getExpectedSize() : -1;
        try {
            LZMAInputStream in = new LZMAInputStream(reader.getInputStream(), size, props[0], dictSize);
            if (size >= 0) {
                // the end marker (written by LzmaEncoder) is optional when the size is known
                in.enableRelaxedEndCondition();
            }
            CopyCoder.copy(in, writer);
        } catch (IOException e) {
            throw new SshException(e);
        }
    }
}
