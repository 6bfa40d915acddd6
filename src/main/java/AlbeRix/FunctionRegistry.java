/*
 * Builds a table of function definitions once per instance, keyed by the upper-case name. lookup
 * upper-cases the called name too, so names match ignoring case, and operators such as "+" and
 * "||" are found by their symbols.
 */
package AlbeRix;

import java.sql.Types;
import java.util.Hashtable;

/** The SQL functions known to a connection, by upper-case name. */
public class FunctionRegistry
{
    private final Hashtable<String, FunctionDef> functions = new Hashtable<String, FunctionDef>();

    public FunctionRegistry()
    {
        // Arithmetic operators are registered as BaseFunction entries with argument bounds; "-"
        // accepts one or two arguments, so it covers both negation and subtraction.
        FunctionDef[] defs = { new AtanTwoFunction(), new CharLengthFunction(), new CurrentTimeFunction(),
            new DayOfMonthFunction(), new DayOfYearFunction(), new ExpFunction(), new GetUtcDateFunction(),
            new GetDateFunction(), new IndexOfFunction(), new JsonAvgFunction(), new JsonEscapeFunction(),
            new JsonMinFunction(), new LastDayOfWeekFunction(), new LeastFunction(), new Log10Function(),
            new MakeDateFunction(), new PiFunction(), new RandFunction(), new ReplicateFunction(),
            new SecondFunction(), new SignFunction(), new SqrtFunction(), new ToStringFunction(),
            new XmlEscapeFunction(), new SumFunction(false), new BaseFunction("UPPER", Types.VARCHAR, 1, 1),
            new BaseFunction("LOWER", Types.VARCHAR, 1, 1), new BaseFunction("||", Types.VARCHAR, 2, 2), new BaseFunction("+", -99, 2, 2),
            new BaseFunction("-", -99, 1, 2), new BaseFunction("*", -99, 2, 2), new BaseFunction("/", -99, 2, 2),
            new BaseFunction("%", -99, 2, 2) };
        // If two definitions share an upper-case name, the later one in the array replaces the
        // earlier.
        for (FunctionDef def : defs)
            this.functions.put(def.getName().toUpperCase(), def);
    }

    public FunctionDef lookup(FunctionExpression function) throws AuthException
    {
        FunctionDef def = this.functions.get(function.getName().toUpperCase());
        // An unknown name throws AuthException with an empty code.
        if (def == null)
            throw new AuthException("", "Unknown function " + function.getName());
        return def;
    }
}
