package AlbeRix;

/** Receives the text written by a sink. */
interface SinkTarget {
    /**
     * Takes the text the sink produced for one write.
     */
    void write(String data);
}
