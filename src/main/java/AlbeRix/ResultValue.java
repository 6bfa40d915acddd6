package AlbeRix;

/** Result type of an aggregate: the SQL type with its size, precision and scale. */
public class ResultValue
{
    /**
     * The SQL type code from the constructor's first argument.
     */
    public final int type;

    public ResultValue(int type, int size, int precision, int scale)
    {
        this.type = type;
    }
}
