package AlbeRix;

/**
 * A column of a TableMetadata.
 */
public class ColumnDef {
}
