package AlbeRix;

/**
 * Output settings of the script engine.
 */
public class OutputOptions
{
    /** true: script output is written as UTF-8; false: one byte per char */
    public static boolean useCharsetEncoding = true;
}
