package AlbeRix;

import java.io.ByteArrayOutputStream;

/** Collects bytes one at a time. */
class ByteBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void append(byte b) {
        // The int write keeps only the low 8 bits, so a negative byte is stored unchanged.
        out.write(b);
    }

    /**
     * Each call returns a new array.
     */
    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
