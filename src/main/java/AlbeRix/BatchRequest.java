package AlbeRix;

/**
 * A batch request as reported to a BatchListener.
 */
public class BatchRequest
{
}
