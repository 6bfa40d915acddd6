package AlbeRix;

import java.util.Iterator;

/**
 * Iterates over the string keys of a map.
 */
public class KeyIterator {
    private Iterator<String> keys;

    /**
     * Wraps the iterator as given; next throws once the keys are exhausted.
     */
    public KeyIterator(Iterator<String> keys) {
        this.keys = keys;
    }

    public boolean hasNext() {
        return keys.hasNext();
    }

    public String next() {
        return keys.next();
    }
}
