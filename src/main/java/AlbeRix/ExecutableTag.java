package AlbeRix;

/**
 * A script tag that runs against a script context.
 */
public interface ExecutableTag
{
    /**
     * Failures come out as AuthException, the exception type that ErrorFactory builds.
     */
    void run(ScriptContext context) throws AuthException;
}
