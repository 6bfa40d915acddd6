package AlbeRix;

/**
 * A procedure or function parameter row of the metadata calls.
 */
public class ProcedureParamMetadata {
}
