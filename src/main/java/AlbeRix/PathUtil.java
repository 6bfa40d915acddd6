package AlbeRix;

/** JSON path helpers. */
public class PathUtil
{
    /** Brings a path to the dotted form the JSON readers select with. */
    public static String normalize(String path)
    {
        throw new UnsupportedOperationException();
    }
}
