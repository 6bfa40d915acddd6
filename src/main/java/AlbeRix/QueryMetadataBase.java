package AlbeRix;

/** Base of the prepared statement views. */
public abstract class QueryMetadataBase
{
}
