package AlbeRix;

/** The item index of each segment of a stream, in stream order. */
class SegmentList {
    private final int[] itemIndexes;

    /**
     * Stores the given array as is, so later changes to it show here.
     */
    SegmentList(int[] itemIndexes) {
        this.itemIndexes = itemIndexes;
    }

    int count() {
        return itemIndexes.length;
    }

    /**
     * i must lie in 0..count()-1, else the array access throws.
     */
    int segmentAt(int i) {
        return itemIndexes[i];
    }
}
