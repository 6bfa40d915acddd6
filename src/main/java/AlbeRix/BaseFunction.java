/*
 * Evaluates SQL functions by name: UPPER, LOWER and || work on text, and any other name is
 * BigDecimal arithmetic. One argument means negation, and with two the name's first character
 * picks the operator, with remainder as the fallback.
 */
package AlbeRix;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Types;

/** A concrete SqlFunction; subclasses say how they treat null arguments. */
public class BaseFunction extends SqlFunction
{
    public BaseFunction()
    {
        super("", Types.VARCHAR, 0, -1);
    }

    public BaseFunction(String name, int type, int minArgs, int maxArgs)
    {
        super(name, type, minArgs, maxArgs);
    }

    /** The text and arithmetic operators of SQL; a null argument gives null unless the function allows it. */
    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception
    {
        checkArgCount(args);
        for (Object arg : args)
        {
            // Any null argument gives a null result here, because allowsNull returns false.
            if (isNullArg(arg) && !allowsNull())
                return null;
        }
        String name = getName();
        if (name.equals("UPPER") || name.equals("LOWER"))
        {
            String text = helper.toText(args[0], "");
            return name.equals("UPPER") ? text.toUpperCase() : text.toLowerCase();
        }
        if (name.equals("||"))
            return helper.toText(args[0], "") + helper.toText(args[1], "");
        // The text is trimmed before parsing, so " 12 " gives 12; text that is not a number makes
        // the BigDecimal constructor throw.
        BigDecimal a = new BigDecimal(helper.toText(args[0], "0").trim());
        if (args.length == 1)
            return a.negate();
        BigDecimal b = new BigDecimal(helper.toText(args[1], "0").trim());
        switch (name.charAt(0))
        {
            case '+': return a.add(b);
            case '-': return a.subtract(b);
            case '*': return a.multiply(b);
            // DECIMAL64 rounds to 16 significant digits, so 1/3 gives 0.3333333333333333 instead
            // of throwing on a non-terminating quotient.
            case '/': return a.divide(b, MathContext.DECIMAL64);
            default: return a.remainder(b);
        }
    }

    public boolean isNullSafe()
    {
        return false;
    }

    public boolean allowsNull()
    {
        return false;
    }
}
