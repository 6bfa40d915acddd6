package AlbeRix;

/** Character length of an argument that is not a String: the length of its text; null gives null. */
public class FallbackFunction
{
    public Object evaluate(EvalContext context, Object[] args) throws Exception
    {
        // Only the first argument is read, and an empty args array throws.
        String text = SqlFunction.helper.toText(args[0], (String)null);
        // Example: 12345 gives 5.
        return (text == null) ? null : Integer.valueOf(text.length());
    }
}
