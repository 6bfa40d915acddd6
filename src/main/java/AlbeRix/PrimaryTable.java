/*
 * Holds coder input slots in an array that starts empty; setSize must make it large enough before
 * set or get use an index.
 */
package AlbeRix;

/** The input slots of a coder. */
class PrimaryTable {
    private PrimaryEntry[] entries = new PrimaryEntry[0];

    public void setSize(int size) {
        PrimaryEntry[] resized = new PrimaryEntry[size];
        // The slots that still fit are kept; added slots are null.
        System.arraycopy(entries, 0, resized, 0, Math.min(size, entries.length));
        entries = resized;
    }

    public void set(int i, PrimaryEntry entry) {
        entries[i] = entry;
    }

    public PrimaryEntry get(int i) {
        return entries[i];
    }
}
