package AlbeRix;

import java.util.Hashtable;

/** The SQL functions known to a connection, by upper-case name. */
public class FunctionRegistry
{
    private final Hashtable<String, FunctionDef> functions = new Hashtable<String, FunctionDef>();

    public FunctionDef lookup(FunctionExpression function) throws AuthException
    {
        FunctionDef def = this.functions.get(function.getName().toUpperCase());
        if (def == null)
            throw new AuthException("", "Unknown function " + function.getName());
        return def;
    }
}
