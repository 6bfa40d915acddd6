package AlbeRix;

/**
 * A procedure or function row of the metadata calls.
 */
public class ProcedureMetadata {
}
