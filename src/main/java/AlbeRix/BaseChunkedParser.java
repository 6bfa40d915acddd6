package AlbeRix;

/**
 * Base of elements whose content may arrive in pieces (BER primitive, constructed or
 * indefinite-length form). parseHeader reads one tag and length; parseContent, given the
 * offset after the outer header, reads the content and ends with finish.
 */
class BaseChunkedParser extends BaseEncoder {
    /** tag byte and content length of the header read last */
    int parsedTag;
    int contentLength;
    /** whether the header read last was complete */
    boolean headerOk;

    /**
     * Reads a tag and length at off and returns the offset after them. The end-of-contents
     * octets 00 00 set done and return off unchanged; an incomplete header leaves headerOk false.
     */
    int parseHeader(byte[] b, int off) {
        // With fewer than two bytes nothing is consumed and headerOk keeps its value, so decode
        // can retry at the same offset once more data arrives.
        if (off + 2 > b.length) {
            return off;
        }
        int t = b[off] & 0xff;
        int first = b[off + 1] & 0xff;
        // Two zero bytes are the end-of-contents octets, not a header.
        if (t == 0 && first == 0) {
            done = true;
            return off;
        }
        int p = off + 2;
        int len = 0;
        if (first < 0x80) {
            len = first;
            indefinite = false;
        } else if (first == 0x80) {
            indefinite = true;
        } else {
            // Long form: the low seven bits give the count of length bytes, e.g. 82 01 F4 means
            // 500.
            int n = first & 0x7f;
            if (n > 4) {
                throw new SshException(446, "Error decoding: length too long.");
            }
            if (p + n > b.length) {
                return off;
            }
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (b[p++] & 0xff);
            }
            // Four length bytes with the top bit set overflow int and turn negative.
            if (len < 0) {
                throw new SshException(446, "Error decoding: bad length.");
            }
            indefinite = false;
        }
        parsedTag = t;
        contentLength = len;
        headerOk = true;
        return p;
    }

    /** Reads the outer header once, then the content; can be called again with more data. */
    @Override
    protected int decode(byte[] b, int off) {
        if (done) {
            return off;
        }
        if (!headerOk) {
            int p = parseHeader(b, off);
            if (!headerOk) {
                return off;
            }
            // Bit 32 (constructed) is ignored, so 0x24 matches an expected 0x04; a tag of 0
            // accepts any tag.
            if (tag != 0 && (parsedTag & ~32) != tag) {
                throw new SshException(446, "Error decoding: unexpected tag " + parsedTag + ", expected " + tag + ".");
            }
            off = p;
        }
        return parseContent(b, off);
    }
}
