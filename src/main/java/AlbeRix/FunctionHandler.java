package AlbeRix;

/** Evaluates a named template function over its text parameters. */
public interface FunctionHandler
{
    /**
     * params holds the arguments as text; any conversion is up to the handler.
     */
    String evaluate(String name, String[] params) throws AuthException;
}
