package AlbeRix;

/** Filter details of a prepared statement. */
public class FilterInfo
{
}
