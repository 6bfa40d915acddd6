package AlbeRix;

/** The target that a file output is attached to (handed in by the caller). */
interface FileTarget {
}
