package AlbeRix;

/** An output with a write buffer of settable size. */
interface BufferedOutput {
    /**
     * Sets the capacity of the write buffer used by this output.
     */
    void setBufferSize(int size);
}
