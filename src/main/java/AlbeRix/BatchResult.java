package AlbeRix;

/**
 * A batch result as reported to a BatchListener.
 */
public class BatchResult
{
}
