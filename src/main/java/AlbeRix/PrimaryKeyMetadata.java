package AlbeRix;

/**
 * A primary key row of the metadata calls.
 */
public class PrimaryKeyMetadata {
}
