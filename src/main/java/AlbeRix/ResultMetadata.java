package AlbeRix;

/** Result details of a prepared statement. */
public class ResultMetadata
{
}
