/*
 * Concatenates table listings in the order they are added, so index 0 is the first record of the
 * first non-null listing.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/**
 * Tables gathered from several listings.
 */
public class TableRecordList {
    private final ArrayList<TableRecord> records = new ArrayList<TableRecord>();

    public void add(List<TableRecord> listing) {
        // A null listing is skipped rather than treated as an error.
        if (listing != null)
            records.addAll(listing);
    }

    public int size() {
        return records.size();
    }

    public TableRecord get(int index) {
        return records.get(index);
    }
}
