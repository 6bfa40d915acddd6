package AlbeRix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Map helpers.
 */
public class MapUtil {
    /** The keys of a map, taken as a snapshot so the map may change while they are read. */
    public static KeyIterator keys(Map map) {
        List<String> list = new ArrayList<String>();
        // Holds the map's own lock, which only excludes writers that lock the same object, as
        // Collections.synchronizedMap does.
        synchronized (map) {
            for (Iterator it = map.keySet().iterator(); it.hasNext();) {
                // Keys become strings; a null key reads as "null".
                list.add(String.valueOf(it.next()));
            }
        }
        return new KeyIterator(list.iterator());
    }

    public static Object get(Map map, String key) {
        return map.get(key);
    }
}
