package AlbeRix;

/** Pull source of bytes: appends the next available bytes to the buffer; none means the end. */
interface ByteSource {
    /**
     * Callers see the end when buffer.length() does not grow after a call.
     */
    void readInto(ByteBuffer buffer);
}
