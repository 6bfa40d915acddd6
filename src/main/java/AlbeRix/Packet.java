package AlbeRix;

import java.io.ByteArrayOutputStream;

/**
 * A packet: id, flags byte, payload length and payload. Flag 0xC1 writes the length in one byte,
 * 0xD1 in two.
 */
public abstract class Packet {
    private byte[] id = new byte[0];
    private int flags;
    private byte[] payload = new byte[0];

    protected Packet() {
    }

    /** The shortest big-endian form of a number (at least one byte). */
    protected static byte[] encodeNumber(long value) {
        // At least one byte, so 0 gives {0x00}; 300 (0x12C) gives {0x01, 0x2C}. A negative value
        // always takes all eight bytes.
        int n = 1;
        while (n < 8 && (value >>> (8 * n)) != 0) {
            n++;
        }
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[n - 1 - i] = (byte) (value >>> (8 * i));
        }
        return b;
    }

    protected void setId(byte[] id) {
        this.id = id;
    }

    protected void setFlags(int flags) {
        this.flags = flags;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id, 0, id.length);
        // Only the low byte of flags is written.
        out.write(flags);
        int len = payload.length;
        // Only 0xD1 adds the high length byte. With any other flags the length is one byte, so a
        // payload over 255 bytes keeps only the low byte of its length.
        if (flags == 0xD1) {
            out.write(len >>> 8);
        }
        out.write(len);
        out.write(payload, 0, len);
        return out.toByteArray();
    }
}
