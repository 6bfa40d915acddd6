package AlbeRix;

/** Result type of an aggregate: the SQL type with its size, precision and scale. */
public class ResultValue
{
    public final int type;
    public final int size;
    public final int precision;
    public final int scale;

    public ResultValue(int type, int size, int precision, int scale)
    {
        this.type = type;
        this.size = size;
        this.precision = precision;
        this.scale = scale;
    }
}
