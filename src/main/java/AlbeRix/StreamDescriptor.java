package AlbeRix;

/** Describes how one stream splits into segments. */
class StreamDescriptor {
    SegmentList segments;

    /**
     * Keeps the given list itself, so later changes to it show here.
     */
    StreamDescriptor(SegmentList segments) {
        this.segments = segments;
    }
}
