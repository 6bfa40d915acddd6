package AlbeRix;

/** One item of a split stream: its size and where it goes. */
class ResultItem {
    long size;
    String location;

    /**
     * Both values are set together and stay mutable.
     */
    ResultItem(long size, String location) {
        this.size = size;
        this.location = location;
    }
}
