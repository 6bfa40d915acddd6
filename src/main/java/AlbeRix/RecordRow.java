package AlbeRix;

/**
 * A result row backed by a record.
 */
public class RecordRow extends DataRow {
    private final Record record;
    private final boolean readOnly;

    public RecordRow(Record record, boolean readOnly) {
        this.record = record;
        this.readOnly = readOnly;
    }

    public Record getRecord() {
        return record;
    }

    @Override
    public String getValue(String name) {
        return record.get(name);
    }
}
