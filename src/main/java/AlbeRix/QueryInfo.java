package AlbeRix;

public class QueryInfo
{
}
