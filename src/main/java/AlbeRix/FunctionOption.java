package AlbeRix;

/** Connection options read by the SQL functions. */
public enum FunctionOption implements SessionKey
{
    UseRSBTime
}
