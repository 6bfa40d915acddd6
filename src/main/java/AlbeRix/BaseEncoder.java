package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the ASN.1 elements. Encoding writes the content into a sub-buffer and wraps it with tag
 * and length. Decoding reads the header, then calls the content hook, which ends with finish; it
 * can be resumed with more data (done tells whether the element is complete).
 * Also the base of the block engines, which run transform() per block over data[offset, offset+length).
 */
class BaseEncoder {
    /** identifier octet; tagNumber and blockSize are the same role under other names */
    int tag;
    int tagNumber;
    int blockSize;
    /** decoded content and its length (-1 while an indefinite length is open) */
    byte[] content = new byte[0];
    int length;
    boolean done;
    boolean indefinite;
    /** items of a SET OF / SEQUENCE OF (see newElement) */
    List elements = new ArrayList();

    private boolean headerDone;
    private int contentStart;
    private boolean strict = true;
    private boolean enabled;
    private BaseEncoder pendingElement;

    // block engine
    int mode;
    byte[] block;
    byte[] data;
    int dataOffset;
    int dataLength;
    int engineBlockSize;
    boolean keyInitialized;
    boolean cipherInitialized;
    boolean dictionaryMode;
    boolean prepared;
    boolean reusable;

    public BaseEncoder() {
    }

    /**
     * block holds one engineBlockSize chunk at a time while run transforms it.
     */
    public BaseEncoder(byte[] data, int blockSize, int blockSize2, int offset, int length, int wordSize) {
        this.data = data;
        this.engineBlockSize = blockSize;
        this.dataOffset = offset;
        this.dataLength = length;
        this.block = new byte[blockSize];
    }

    // ------------------------------------------------------------------ encoding

    public void encode(EncoderOutput out) throws SshException {
        encodeTo(out);
    }

    public void encodeTo(EncoderOutput out) throws SshException {
        writeTo(out);
    }

    /** Writes tag, length and content (or the encoded elements when there are any). */
    public void writeTo(EncoderOutput out) throws SshException, ConfigException {
        // The content is built first, so its length is known before the tag and length are placed
        // around it.
        EncoderOutput sub = new EncoderOutput();
        // Elements take precedence: content is written only when there are none.
        if (!elements.isEmpty()) {
            for (int i = 0; i < elements.size(); i++)
                ((BaseEncoder) elements.get(i)).encode(sub);
        } else {
            sub.write(content);
        }
        // Wraps what sub holds with the tag and length, which is why the content has to go in
        // first.
        sub.writeTag(expectedTag());
        out.write(sub.toByteArray());
    }

    // ------------------------------------------------------------------ decoding

    /** Decodes the whole element at off; returns the offset reached. */
    protected int decode(byte[] b, int off) {
        if (done)
            return off;
        if (!headerDone) {
            // The header is not complete yet: nothing is consumed, so a later call with more bytes
            // starts again at off.
            if (off + 2 > b.length)
                return off;
            int t = b[off] & 0xff;
            int exp = expectedTag();
            // With strict off any tag passes; when the expected tag is 0, the tag read is kept as
            // this element's tag.
            if (strict && exp != 0 && t != exp)
                throw new SshException(446, "Error decoding: unexpected tag " + t + ", expected " + exp + ".");
            if (exp == 0)
                tag = t;
            int p = off + 1;
            int first = b[p++] & 0xff;
            int len = 0;
            boolean indef = false;
            if (first < 0x80) {
                len = first;
            } else if (first == 0x80) {
                // An indefinite length stays -1 until finish measures it from the end-of-contents
                // octets.
                indef = true;
                len = -1;
            } else {
                // e.g. 82 01 00 gives a length of 256; more than four length bytes is refused.
                int n = first & 0x7f;
                if (n > 4)
                    throw new SshException(446, "Error decoding: length too long.");
                if (p + n > b.length)
                    return off;
                for (int i = 0; i < n; i++)
                    len = (len << 8) | (b[p++] & 0xff);
                // A four-byte length with the top bit set overflows int.
                if (len < 0)
                    throw new SshException(446, "Error decoding: bad length.");
            }
            length = len;
            indefinite = indef;
            // contentStart is the base from which readContent and finish find the end of a
            // definite-length content.
            contentStart = p;
            headerDone = true;
            off = p;
        }
        return decodeFields(b, off);
    }

    public int decodeBlock(byte[] b, int off) {
        return decode(b, off);
    }

    public int read(byte[] b, int off) {
        return decode(b, off);
    }

    public void parse(byte[] b) {
        decode(b, 0);
    }

    // Content hooks: each default calls the next, so whichever one a subclass overrides is called.
    protected int decodeFields(byte[] b, int off) {
        return parseFields(b, off);
    }

    protected int parseFields(byte[] b, int off) {
        return decodeString(b, off);
    }

    protected int decodeString(byte[] b, int off) {
        return parseContent(b, off);
    }

    protected int parseContent(byte[] b, int off) {
        return decodeNull(b, off);
    }

    protected int decodeNull(byte[] b, int off) {
        return processTail(b, off);
    }

    protected int processTail(byte[] b, int off) {
        return readContent(b, off);
    }

    /** New item for elements while decoding a SET OF; null keeps the content as raw bytes only. */
    protected BaseEncoder newElement() {
        return null;
    }

    private int readContent(byte[] b, int off) {
        // An item left partly decoded by an earlier call is resumed before a new one is made.
        BaseEncoder item = pendingElement != null ? pendingElement : newElement();
        if (item != null) {
            while (true) {
                // Definite length: stop at the end of the content.
                if (!indefinite && off >= contentStart + length)
                    break;
                // Out of data in the middle of the content: return and wait for more;
                // pendingElement keeps the open item.
                if (off >= b.length)
                    return off;
                // Indefinite length: 00 00 ends the items. When only one byte is left, the item
                // decodes nothing and waits for more data.
                if (indefinite && b[off] == 0 && off + 1 < b.length && b[off + 1] == 0)
                    break;
                if (item == null)
                    item = newElement();
                pendingElement = item;
                off = item.decode(b, off);
                // The item is incomplete; it stays in pendingElement for the next call.
                if (!item.done)
                    return off;
                elements.add(item);
                pendingElement = null;
                item = null;
            }
            // content also keeps the raw bytes of all the items.
            content = copy(b, contentStart, off - contentStart);
            return finish(b, off);
        }
        if (indefinite) {
            // Without an item type, the end-of-contents octets of any nested elements are stepped
            // over by findEndOfContents.
            int end = findEndOfContents(b, off);
            if (end < 0)
                return off;
            content = copy(b, off, end - off);
            return finish(b, end);
        }
        // Not all of the content is there yet: consume nothing.
        if (off + length > b.length)
            return off;
        content = copy(b, off, length);
        return finish(b, off + length);
    }

    /**
     * Ends the element: skips the end-of-contents octets if the length is indefinite, sets done.
     * While the content is not all there the element stays open.
     */
    int finish(byte[] b, int off) {
        if (indefinite) {
            // The element stays open until 00 00 arrives. Once it does, length becomes the content
            // size, e.g. contentStart 2 and octets at 7 give 9 - 2 - 2 = 5.
            if (off + 2 > b.length || b[off] != 0 || b[off + 1] != 0)
                return off;
            off += 2;
            length = off - 2 - contentStart;
        } else if (headerDone && contentStart + length > b.length) {
            return off;
        } else if (headerDone && off < contentStart + length) {
            off = contentStart + length;
        }
        done = true;
        return off;
    }

    int finishDecode(byte[] b, int off) {
        return finish(b, off);
    }

    int decodeEnd(byte[] b, int off) {
        return finish(b, off);
    }

    int decodeTail(byte[] b, int off) {
        return finish(b, off);
    }

    int decodeRemainder(byte[] b, int off) {
        return finish(b, off);
    }

    /** True when a tag byte is available at off inside this element's content. */
    boolean hasTag(byte[] b, int off) {
        if (off >= b.length)
            return false;
        // Definite length: a tag exists only inside the content's bounds.
        if (headerDone && !indefinite)
            return off < contentStart + length;
        // Indefinite length: 00 00 closes the content rather than starting a tag.
        if (indefinite && b[off] == 0 && off + 1 < b.length && b[off + 1] == 0)
            return false;
        return true;
    }

    int peekTag(byte[] b, int off) {
        return b[off] & 0xff;
    }

    int readTag(byte[] b, int off) {
        return b[off] & 0xff;
    }

    int peekByte(byte[] b, int off) {
        return b[off] & 0xff;
    }

    /** false accepts any tag when decoding. */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** The mode also gives the universal tag of a bare element (1 = BOOLEAN). */
    public void setMode(int mode) {
        this.mode = mode;
        // A tag set earlier is kept.
        if (tag == 0)
            tag = mode;
    }

    /** Whether an optional element is present. */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The first non-zero of tag, tagNumber and blockSize; 0 means any tag.
     */
    int expectedTag() {
        if (tag != 0)
            return tag;
        if (tagNumber != 0)
            return tagNumber;
        return blockSize;
    }

    // Position of the end-of-contents octets closing content that starts at off, or -1.
    private static int findEndOfContents(byte[] b, int off) {
        // depth counts the nested indefinite-length elements still open; each 00 00 closes one,
        // and a 00 00 at depth 0 ends the search.
        int depth = 0;
        int p = off;
        while (p + 2 <= b.length) {
            if (b[p] == 0 && b[p + 1] == 0) {
                if (depth == 0)
                    return p;
                depth--;
                p += 2;
                continue;
            }
            int q = p + 1;
            int first = b[q++] & 0xff;
            // 0x80 opens a nested indefinite-length element, whose content follows its header
            // directly.
            if (first == 0x80) {
                depth++;
                p = q;
                continue;
            }
            int len = first;
            if (first > 0x80) {
                int n = first & 0x7f;
                // The length bytes run past the end, so the data is not all there yet.
                if (q + n > b.length)
                    return -1;
                len = 0;
                for (int i = 0; i < n; i++)
                    len = (len << 8) | (b[q++] & 0xff);
            }
            // Skips the header and content of a definite-length element, e.g. 04 03 followed by
            // three bytes moves p by 5.
            p = q + len;
        }
        // -1: the octets are not in b yet, and readContent waits for more data.
        return -1;
    }

    private static byte[] copy(byte[] b, int off, int n) {
        byte[] r = new byte[n];
        System.arraycopy(b, off, r, 0, n);
        return r;
    }

    // ------------------------------------------------------------------ block engine

    /** Runs transform() on each whole block of data[dataOffset, dataOffset + dataLength), in place. */
    protected void run() throws Exception {
        int end = dataOffset + dataLength;
        // Only whole blocks are transformed. e.g. 20 bytes with 8-byte blocks gives two blocks,
        // and the last 4 bytes are left as they are.
        for (int pos = dataOffset; pos + engineBlockSize <= end; pos += engineBlockSize) {
            System.arraycopy(data, pos, block, 0, engineBlockSize);
            transform();
            System.arraycopy(block, 0, data, pos, engineBlockSize);
        }
    }

    /** Transforms the current block in place; subclasses supply the cipher. */
    protected void transform() throws Exception {
        // An engine whose subclass supplies no cipher fails on its first block.
        throw new IllegalStateException("No cipher is set for this block engine.");
    }
}
