package AlbeRix;

/** Receives the content of an OCTET STRING piece by piece while it is parsed. */
interface ChunkWriter {
    /**
     * The pieces, in call order, make up the full content.
     */
    void write(byte[] b, int off, int len);
}
