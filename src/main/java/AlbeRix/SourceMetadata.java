package AlbeRix;

/** Source details of a prepared statement. */
public class SourceMetadata
{
}
