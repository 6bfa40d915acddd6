package AlbeRix;

/**
 * Text of an exception for error reports.
 */
public class ExceptionFormatter
{
    /**
     * The report text is whatever StringUtil.describe makes of the throwable; nothing is added
     * here.
     */
    public static String format(Throwable e)
    {
        return StringUtil.describe(e);
    }
}
