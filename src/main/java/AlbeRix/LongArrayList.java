/*
 * Keeps a count and a long array; reset zeroes the count and swaps in a fresh ten-slot array.
 */
package AlbeRix;

public class LongArrayList {
    private int size = 0;
    private long[] values = null;
    
    public LongArrayList() {
        this.reset();
    }
    
    public void reset() {
        this.size = 0;
        this.values = new long[10];
    }
}
