package AlbeRix;

import java.sql.DatabaseMetaData;

/** The row an aggregate is evaluated over, with the metadata of its source. */
public interface RowContext
{
    /**
     * Metadata of the source the row comes from.
     */
    DatabaseMetaData getMetaData();
}
