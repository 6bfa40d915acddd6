package AlbeRix;

/**
 * An index of a TableMetadata.
 */
public class IndexDef {
}
