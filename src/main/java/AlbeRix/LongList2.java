package AlbeRix;

public class LongList2 {
    private int size = 0;
    private long[] values = null;
    
    public LongList2() {
        this.reset();
    }
    
    public void reset() {
        this.size = 0;
        this.values = new long[10];
    }
}
