/*
 * A DataRow whose getValue reads the wrapped Record by column name, giving the value's text or
 * null.
 */
package AlbeRix;

/**
 * A result row backed by a record.
 */
public class RecordRow extends DataRow {
    private final Record record;

    public RecordRow(Record record, boolean readOnly) {
        this.record = record;
    }

    public Record getRecord() {
        return record;
    }

    @Override
    public String getValue(String name) {
        return record.get(name);
    }
}
