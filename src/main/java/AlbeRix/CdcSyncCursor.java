/*
 * Wraps a result cursor and appends synthetic change-tracking columns after the delegate's own
 * columns, passing navigation, row count and context straight through. getColumns builds the
 * extended column array once and caches it, along with columnMap and the position of each
 * synthetic column it added. getValueAt answers those positions with fixed or computed values and
 * sends every other index to the delegate through columnMap. getValue reads the cached array, so
 * getColumns has to run before it, and again after reset clears the cache.
 */
package AlbeRix;

import java.sql.Types;

class CdcSyncCursor implements ResultCursor {
    /**
     * Reads the delegate's columns right away to find the position of idField, matched by alias or
     * name; that position supplies the start value in sync-only mode.
     */
    public CdcSyncCursor(ResultCursor cursor, boolean addCDCFields, String idField, boolean idCaseSensitive, boolean cdcOnly, boolean syncOn) throws Exception {
        this.delegate = cursor;
        // -1 marks a synthetic column absent from the chosen layout; it never equals a real column
        // position, so getValueAt passes over it.
        this.cdcActiveIndex = -1;
        this.cdcStartIndex = -1;
        this.cdcEndIndex = -1;
        this.cdcOperationIndex = -1;
        this.cdcVersionIndex = -1;
        this.nameIndex = -1;
        this.addSyncColumns = addCDCFields;
        this.syncOnly = cdcOnly;
        this.syncEnabled = syncOn;
        this.nameIndex = findColumnIndex(this.delegate.getColumns(), idField, idCaseSensitive);
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public boolean next() throws Exception {
        return this.delegate.next();
    }

    @Override
    public boolean previous() throws Exception {
        return this.delegate.previous();
    }

    @Override
    public boolean moveTo(int pos) throws Exception {
        return this.delegate.moveTo(pos);
    }

    @Override
    public void reset() throws Exception {
        this.delegate.reset();
        // Dropping the cache makes the next getColumns rebuild the column array from the delegate.
        this.columns = null;
    }

    @Override
    public ColumnMeta[] getColumns() throws Exception {
        if (this.columns == null) {
            ColumnMeta[] delegateColumns = this.delegate.getColumns();

            // Three synthetic columns are added, or five when sync is off, sync columns are
            // requested and the mode is not sync-only; for example 4 delegate columns with syncOn
            // false, addCDCFields true and cdcOnly false give 9 columns.
            int count, columnMapSize;
            if (this.syncEnabled) {
                count = delegateColumns.length + 3;
                columnMapSize = delegateColumns.length + 3;
            } else {
                if (this.addSyncColumns && !this.syncOnly) {
                    count = delegateColumns.length + 5; // all cdc columns
                    columnMapSize = delegateColumns.length + 5;
                } else {
                    count = delegateColumns.length + 3;
                    columnMapSize = delegateColumns.length + 3;
                }
            }

            ColumnMeta[] newColumns = new ColumnMeta[count];
            this.columnMap = new int[columnMapSize];

            int newIndex = 0;
            // newIndex and ic advance together on every pass, so each delegate column keeps its
            // position and columnMap maps it to itself.
            for (int ic = 0; ic < delegateColumns.length; ic++) {
                if (delegateColumns[ic].isComputed()) {
                    // Computed columns are replaced by fresh metadata copying only the name, type,
                    // subtype, size, precision and scale; the remaining arguments are empty, false
                    // or null.
                    newColumns[ic] =
                            new SimpleFieldMetadata(newIndex,
                                    "", "", "", "", delegateColumns[ic].getName(), delegateColumns[ic].getName(), delegateColumns[ic].getType(),
                                    delegateColumns[ic].getSubType(), delegateColumns[ic].getSize(), delegateColumns[ic].getPrecision(), delegateColumns[ic].getScale(), false, false,
                                    false, false, false, false, false, null, null, null);
                    this.columnMap[ic] = newIndex;
                    newIndex++;
                    continue;
                }

                newColumns[newIndex] = delegateColumns[newIndex];
                this.columnMap[ic] = newIndex;
                newIndex++;
            }

            // Without sync or with sync-only, active, start and end columns follow the delegate
            // columns; in the five-column case, operation and version follow at newIndex+3 and +4.
            if (!syncEnabled || syncOnly) {
                SimpleFieldMetadata active =
                        new SimpleFieldMetadata(newIndex,
                                "", "", "", "", "_cdatasync_active", "_cdatasync_active", Types.BOOLEAN, 0, 2, 0, 0, false, false,
                                false, true, false, false, false, null, null, null);
                SimpleFieldMetadata start =
                        new SimpleFieldMetadata(newIndex + 1,
                                "", "", "", "", "_cdatasync_start", "_cdatasync_start", Types.TIMESTAMP, 0, 20, 0, 0, false,
                                false, false, true, false, false, false, null, null, null);
                SimpleFieldMetadata end =
                        new SimpleFieldMetadata(newIndex + 2,
                                "", "", "", "", "_cdatasync_end", "_cdatasync_end", Types.TIMESTAMP, 0, 20, 0, 0, false, false,
                                false, true, false, false, false, null, null, null);
                // With 4 delegate columns these land at 4, 5 and 6, and columnMap points each
                // synthetic index at itself.
                newColumns[newIndex] = active;
                this.cdcActiveIndex = newIndex;
                this.columnMap[this.cdcActiveIndex] = newIndex;
                newColumns[newIndex + 1] = start;
                this.cdcStartIndex = newIndex + 1;
                this.columnMap[this.cdcStartIndex] = newIndex + 1;
                newColumns[newIndex + 2] = end;
                this.cdcEndIndex = newIndex + 2;
                this.columnMap[this.cdcEndIndex] = newIndex + 2;
                this.columns = newColumns;
            } else {
                // With sync enabled and not sync-only, operation, version and start are added.
                if (syncEnabled && !syncOnly) {
                    // operation, version and start columns
                    SimpleFieldMetadata oper =
                            new SimpleFieldMetadata(newIndex,
                                    "", "", "", "", "_cdatasync_operation", "_cdatasync_operation", Types.VARCHAR, 0, 100, 0, 0,
                                    false, false, false, true, false, false, false, null, null, null);
                    SimpleFieldMetadata version =
                            new SimpleFieldMetadata(newIndex + 1,
                                    "", "", "", "", "_cdatasync_version", "_cdatasync_version", Types.VARCHAR, 0, 100, 0, 0,
                                    false, false, false, true, false, false, false, null, null, null);
                    SimpleFieldMetadata start =
                            new SimpleFieldMetadata(newIndex + 2,
                                    "", "", "", "", "_cdatasync_start", "_cdatasync_start", Types.TIMESTAMP, 0, 20, 0, 0, false,
                                    false, false, true, false, false, false, null, null, null);
                    // This layout has no active or end column, so those indices stay -1.
                    newColumns[newIndex] = oper;
                    this.cdcOperationIndex = newIndex;
                    this.columnMap[this.cdcOperationIndex] = newIndex;
                    newColumns[newIndex + 1] = version;
                    this.cdcVersionIndex = newIndex + 1;
                    this.columnMap[this.cdcVersionIndex] = newIndex + 1;
                    newColumns[newIndex + 2] = start;
                    this.cdcStartIndex = newIndex + 2;
                    this.columnMap[this.cdcStartIndex] = newIndex + 2;
                    this.columns = newColumns;
                }
            }

            // Only the five-column layout reaches here; the earlier branch already placed active,
            // start and end, so operation and version fill the last two slots, 7 and 8 for 4
            // delegate columns.
            if (this.addSyncColumns && !this.syncOnly && !this.syncEnabled) { // All columns
                SimpleFieldMetadata oper =
                        new SimpleFieldMetadata(newIndex + 3,
                                "", "", "", "", "_cdatasync_operation", "_cdatasync_operation", Types.VARCHAR, 0, 100, 0, 0, false,
                                false, false, true, false, false, false, null, null, null);
                SimpleFieldMetadata version =
                        new SimpleFieldMetadata(newIndex + 4,
                                "", "", "", "", "_cdatasync_version", "_cdatasync_version", Types.VARCHAR, 0, 100, 0, 0, false,
                                false, false, true, false, false, false, null, null, null);
                newColumns[newIndex + 3] = oper;
                this.cdcOperationIndex = newIndex + 3;
                this.columnMap[this.cdcOperationIndex] = newIndex + 3;
                newColumns[newIndex + 4] = version;
                this.cdcVersionIndex = newIndex + 4;
                this.columnMap[this.cdcVersionIndex] = newIndex + 4;
                this.columns = newColumns;
            }
        }

        return this.columns;
    }

    @Override
    public Object getValue(int index) throws Exception {
        // The column's declared type is passed on as attr.
        return getValueAt(index, this.columns[index].getType());
    }

    @Override
    public Object getValueAt(int index, int attr) throws Exception {
        // In sync-only mode only active, start and end are synthetic: active is always true, end
        // always null, and start is the delegate's value in the id column found at construction.
        if (this.syncOnly) {
            if (index == this.cdcActiveIndex) {
                return Boolean.TRUE;
            }

            if (index == this.cdcStartIndex) {
                return this.delegate.getValueAt(this.nameIndex, attr);
            }

            if (index == this.cdcEndIndex) {
                return null;
            }

            // Other indices go to the delegate through columnMap, which maps delegate positions to
            // themselves.
            return this.delegate.getValueAt(this.columnMap[index], attr);
        }

        if (index == this.cdcActiveIndex) {
            return Boolean.TRUE;
        }

        // Outside sync-only mode start is DateParser.now() at read time, operation is always "I"
        // and version is the name given to setTableName, null if it was never called.
        if (index == this.cdcStartIndex) {
            return DateParser.now();
        }

        if (index == this.cdcEndIndex) {
            return null;
        }

        if (index == this.cdcOperationIndex) {
            return "I";
        }

        if (index == this.cdcVersionIndex) {
            return this.tableName;
        }

        return this.delegate.getValueAt(this.columnMap[index], attr);
    }

    @Override
    public int getColumnCount() {
        // Zero until getColumns builds the array, and again after reset.
        if (this.columns != null) {
            return this.columns.length;
        }
        return 0;
    }

    @Override
    public int getRowCount() throws Exception {
        return this.delegate.getRowCount();
    }

    @Override
    public void setContext(CursorContext context) {
        this.delegate.setContext(context);
    }

    public static boolean valuesEqual(String left, String right, boolean caseSensitive) {
        if (caseSensitive) {
            // Case-sensitive comparison treats two nulls as equal and a null against a non-null as
            // different; the other branch leaves null handling to StringUtil.equalsIgnoreCase.
            return (left == null) ? (right == null) : left.equals(right);
        }
        return StringUtil.equalsIgnoreCase(left, right);
    }

    public static int findColumnIndex(final ColumnMeta[] columns, final String name, final boolean caseSensitive) {
        int i = 0;
        for (final ColumnMeta column : columns) {
            // A column with an alias is matched by its alias only, never by its name; the first
            // match wins and -1 means no column matched.
            if (column.getAlias() != null) {
                if (valuesEqual(name, column.getAlias(), caseSensitive)) {
                    return i;
                }
            } else if (valuesEqual(name, column.getName(), caseSensitive)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    private ResultCursor delegate;
    private ColumnMeta[] columns;
    /**
     * Indexed by extended column position; holds the delegate position to read for that column.
     */
    private int[] columnMap;
    private int cdcActiveIndex;
    private int cdcStartIndex;
    private int cdcEndIndex;
    private int cdcOperationIndex;
    private int cdcVersionIndex;
    private int nameIndex;
    private boolean addSyncColumns;
    private boolean syncOnly = false;
    private boolean syncEnabled;
    /**
     * Reported as the version value; set by setTableName.
     */
    private String tableName;
}
