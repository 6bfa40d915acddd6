package AlbeRix;

/**
 * A schema row of the metadata calls.
 */
public class SchemaMetadata {
}
