package AlbeRix;

/**
 * A foreign key row of the metadata calls.
 */
public class ForeignKeyMetadata {
}
