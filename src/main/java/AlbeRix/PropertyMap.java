package AlbeRix;

import java.util.Hashtable;

/**
 * String map that holds settings values.
 */
public class PropertyMap extends Hashtable<String, String> {
    private static final long serialVersionUID = 1L;

    /**
     * Backed by Hashtable, so a null name or value throws NullPointerException.
     */
    public PropertyMap() {
        super();
    }
}
