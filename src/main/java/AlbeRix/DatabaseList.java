/*
 * Keeps a server's databases in the order they were added. get returns the first entry whose name
 * matches ignoring case, or null. All three methods synchronize on the list object.
 */
package AlbeRix;

import java.util.Vector;

/**
 * The databases of a server, found by name ignoring case.
 */
public class DatabaseList {
    private Vector<DatabaseEntry> entries = new Vector<DatabaseEntry>();

    public synchronized DatabaseEntry get(String name) {
        for (int i = 0; i < entries.size(); i++) {
            DatabaseEntry e = entries.elementAt(i);
            if (e.getName() != null && e.getName().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    public synchronized Vector<DatabaseEntry> list() {
        // Returns a copy, so a caller can walk it while other threads add entries.
        return new Vector<DatabaseEntry>(entries);
    }

    public synchronized void add(DatabaseEntry entry) {
        entries.addElement(entry);
    }
}
