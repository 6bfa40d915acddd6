package AlbeRix;

/**
 * An operation named through getDescription (one of the BatchAware names).
 */
public interface Describable extends BatchAware
{
}
