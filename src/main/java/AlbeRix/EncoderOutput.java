/*
 * Builds DER bytes in one growing buffer. Content is appended with write, writeByte or
 * writeTagged, and writeTag (also reached as wrap and setBlockSize) then wraps everything buffered
 * so far in one tag and length. beginSequence and endSequence nest: each begin records the current
 * buffer size, and the matching end wraps only the bytes written since then in a SEQUENCE (0x30)
 * header, so sequences close innermost first. toByteArray closes any sequence still open before
 * returning the bytes.
 */
package AlbeRix;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * DER output buffer: bytes are appended, then the whole buffer (or an open sequence) is wrapped
 * with a tag and its length.
 */
class EncoderOutput {
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ArrayList<Integer> openSequences = new ArrayList<Integer>();
    private boolean definiteLength = true;

    public void write(byte[] b) {
        if (b != null)
            out.write(b, 0, b.length);
    }

    public void writeBytes(byte[] b) {
        write(b);
    }

    public void writeRaw(byte[] b) {
        write(b);
    }

    public void writeByte(int b) {
        out.write(b);
    }

    // false: wrap writes the indefinite form tag 80 ... 00 00
    public void setDefiniteLength(boolean definite) {
        this.definiteLength = definite;
    }

    /** Replaces the buffer by tag, length and the old content. */
    public void writeTag(int tag) {
        // The old content is copied out before the reset so that it can follow the new tag and
        // length.
        byte[] body = out.toByteArray();
        out.reset();
        out.write(tag);
        if (definiteLength) {
            writeLength(out, body.length);
            out.write(body, 0, body.length);
        } else {
            out.write(0x80);
            out.write(body, 0, body.length);
            out.write(0);
            out.write(0);
        }
    }

    public void wrap(int tag) {
        writeTag(tag);
    }

    public void setBlockSize(int tag) {
        writeTag(tag);
    }

    public void beginSequence() {
        // Records where this sequence's content starts; endSequence pops the latest entry, so
        // sequences nest last in, first out.
        openSequences.add(Integer.valueOf(out.size()));
    }

    public void endSequence() {
        // An endSequence without a matching beginSequence does nothing.
        if (openSequences.isEmpty())
            return;
        // Example: if a sequence began at size 2 and 3 bytes followed, the buffer keeps its first
        // 2 bytes, then gets 0x30, length 3 and those 3 bytes.
        int start = openSequences.remove(openSequences.size() - 1).intValue();
        byte[] all = out.toByteArray();
        out.reset();
        out.write(all, 0, start);
        out.write(0x30);
        writeLength(out, all.length - start);
        out.write(all, start, all.length - start);
    }

    public void writeOid(String dotted) {
        writeTagged(encodeOid(dotted), 0x06);
    }

    // a dotted number is written as an OBJECT IDENTIFIER, other text as a UTF8String
    public void writeString(String s) {
        // Only digits joined by dots, with at least one dot, count as an OID, so "2.5" is written
        // as an OID but "25" or "v1.2" as a UTF8String.
        if (s != null && s.matches("[0-9]+(\\.[0-9]+)+"))
            writeOid(s);
        else
            writeTagged(s == null ? null : s.getBytes(java.nio.charset.StandardCharsets.UTF_8), 0x0C);
    }

    /** Writes tag, length and content; a BIT STRING (tag 3) gets the 0x00 unused-bits octet. */
    public void writeTagged(byte[] content, int tag) {
        if (content == null)
            content = new byte[0];
        out.write(tag);
        if (tag == 0x03) {
            writeLength(out, content.length + 1);
            out.write(0);
        } else {
            writeLength(out, content.length);
        }
        out.write(content, 0, content.length);
    }

    public void writeBytes(byte[] content, int tag) {
        writeTagged(content, tag);
    }

    /** Closes any sequence still open and returns the bytes. */
    public byte[] toByteArray() {
        while (!openSequences.isEmpty())
            endSequence();
        return out.toByteArray();
    }

    public byte[] toBytes() {
        return toByteArray();
    }

    static void writeLength(ByteArrayOutputStream o, int len) {
        // Lengths below 128 use the short form; longer ones write 0x80 plus the number of length
        // octets, then the length big-endian, so 300 becomes 82 01 2C.
        if (len < 0x80) {
            o.write(len);
        } else if (len < 0x100) {
            o.write(0x81);
            o.write(len);
        } else if (len < 0x10000) {
            o.write(0x82);
            o.write(len >> 8);
            o.write(len);
        } else if (len < 0x1000000) {
            o.write(0x83);
            o.write(len >> 16);
            o.write(len >> 8);
            o.write(len);
        } else {
            o.write(0x84);
            o.write(len >>> 24);
            o.write(len >> 16);
            o.write(len >> 8);
            o.write(len);
        }
    }

    static byte[] encodeOid(String dotted) {
        String[] parts = dotted.split("\\.");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The first two arcs share one value, first times 40 plus second: "1.2.840" gives 42, then
        // 840, which base-128 encodes as 86 48. BigInteger lets arcs exceed the range of long.
        java.math.BigInteger first = new java.math.BigInteger(parts[0]).multiply(java.math.BigInteger.valueOf(40));
        if (parts.length > 1)
            first = first.add(new java.math.BigInteger(parts[1]));
        writeBase128(o, first);
        for (int i = 2; i < parts.length; i++)
            writeBase128(o, new java.math.BigInteger(parts[i]));
        return o.toByteArray();
    }

    private static void writeBase128(ByteArrayOutputStream o, java.math.BigInteger v) {
        // Uses seven bits per octet, most significant group first, with the high bit set on every
        // octet but the last; a zero value still gets one octet.
        int groups = Math.max(1, (v.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int b = v.shiftRight(i * 7).intValue() & 0x7f;
            o.write(i > 0 ? b | 0x80 : b);
        }
    }
}
