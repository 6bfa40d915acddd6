/*
 * Keeps a coder's output slots in an array that setSize replaces; get and set index it directly
 * and throw outside 0 to size() minus one.
 */
package AlbeRix;

/** The output slots of a coder. */
class SecondaryTable {
    private SecondaryEntry[] entries = new SecondaryEntry[0];

    public void setSize(int size) {
        SecondaryEntry[] resized = new SecondaryEntry[size];
        // Copies the shorter length: growing from 2 to 4 keeps slots 0 and 1 and leaves 2 and 3
        // null, while shrinking drops the tail.
        System.arraycopy(entries, 0, resized, 0, Math.min(size, entries.length));
        entries = resized;
    }

    public void set(int i, SecondaryEntry entry) {
        entries[i] = entry;
    }

    public SecondaryEntry get(int i) {
        return entries[i];
    }

    public int size() {
        return entries.length;
    }
}
