package AlbeRix;

/**
 * SOAP queryMore of the "querylocator" input.
 */
public class QueryMoreCommand extends QueryLocatorCursor
{
}
