package AlbeRix;

/**
 * Text of an exception for error reports.
 */
public class ExceptionFormatter
{
    public static String format(Throwable e)
    {
        String m = e.getMessage();
        return m != null ? m : e.getClass().getName();
    }
}
