/*
 * The base for scalar SQL functions, holding a name, a kind id and an argument-count range, and
 * reporting itself as deterministic, non-aggregate and non-volatile. Subclasses call checkArgCount
 * when they evaluate. They can then use the helpers for SQL-null detection, NaN-to-null conversion
 * and boolean settings. One ValueConverter, created in the static block, is shared by all
 * subclasses.
 */
package AlbeRix;

public abstract class SqlFunction implements FunctionDef
{
    protected static ValueConverter helper;
    private final String name;
    /**
     * Holds the kind passed in, such as a java.sql.Types code, and getId returns it.
     */
    private final int id;
    private final int minArgs;
    private final int maxArgs;
    
    public SqlFunction(final String name, final int kind, final int min, final int max) {
        this.name = name;
        this.id = kind;
        this.maxArgs = max;
        this.minArgs = min;
    }
    
    @Override
    public String getName() {
        return this.name;
    }
    
    public int[] getArgTypes() {
        // Null here means no per-argument types are declared.
        return null;
    }
    
    @Override
    public int getId() {
        return this.id;
    }
    
    @Override
    public int getMaxArgs() {
        return this.maxArgs;
    }
    
    @Override
    public int getMinArgs() {
        return this.minArgs;
    }
    
    @Override
    public boolean isDeterministic() {
        return true;
    }
    
    @Override
    public boolean isAggregate() {
        return false;
    }
    
    @Override
    public boolean isVolatile() {
        return false;
    }
    
    protected void checkArgCount(final Object[] args) throws Exception {
        // A null array counts as zero arguments.
        final int count = (args == null) ? 0 : args.length;
        // When the bounds are equal, an exact count is required, with fixed messages for 0 to 5, 7
        // and 8; for example, min = max = 1 with two arguments throws "You must set one
        // parameter.".
        if (this.minArgs == this.maxArgs) {
            if (this.minArgs == 0 && count != 0) {
                throw ErrorFactory.error("Function", ErrorFactory.format("No parameters are accepted."), new Object[0]);
            }
            if (this.minArgs == 1 && count != 1) {
                throw ErrorFactory.error("Function", ErrorFactory.format("You must set one parameter."), new Object[0]);
            }
            if (this.minArgs == 2 && count != 2) {
                throw ErrorFactory.error("Function", ErrorFactory.format("Two parameters are required."), new Object[0]);
            }
            if (this.minArgs == 3 && count != 3) {
                throw ErrorFactory.error("Function", ErrorFactory.format("You must set three parameters."), new Object[0]);
            }
            if (this.minArgs == 4 && count != 4) {
                throw ErrorFactory.error("Function", ErrorFactory.format("You must set four parameters."), new Object[0]);
            }
            if (this.minArgs == 5 && count != 5) {
                throw ErrorFactory.error("Function", ErrorFactory.format("You must set five parameters."), new Object[0]);
            }
            if (this.minArgs == 7 && count != 7) {
                throw ErrorFactory.error("Function", ErrorFactory.format("You must set seven parameters."), new Object[0]);
            }
            if (this.minArgs == 8 && count != 8) {
                throw ErrorFactory.error("Function", ErrorFactory.format("Eight parameters are required."), new Object[0]);
            }
        }
        else {
            // For a range, a bound below 0 leaves that side open; for example, min 1 and max 3
            // reject 0 or 4 arguments with "You must set 1 to 3 parameters.".
            if (this.minArgs > -1 && count < this.minArgs) {
                throw ErrorFactory.error("Function", ErrorFactory.format("You must set {0} to {1} parameters.", this.minArgs, this.maxArgs), new Object[0]);
            }
            if (this.maxArgs > -1 && count > this.maxArgs) {
                throw ErrorFactory.error("Function", ErrorFactory.format("You must set {0} to {1} parameters.", this.minArgs, this.maxArgs), new Object[0]);
            }
        }
    }
    
    protected boolean isNullArg(final Object param) {
        // Both Java null and a Value typed NULL count as SQL null.
        if (param == null) {
            return true;
        }
        if (param instanceof Value && ((Value)param).getType() == ValueType.NULL) {
            return true;
        }
        return false;
    }
    
    protected Object nanToNull(final double num) {
        // NaN and both infinities become null; for example, 1/0.0 gives null, while 2.5 stays 2.5.
        return (!Double.isNaN(num) && !Double.isInfinite(num)) ? num : null;
    }
    
    protected boolean evalBoolean(final ConnectionConfig context, final SessionKey flag, final boolean defValue) {
        // Falls back to defValue when the setting is missing or is not a Boolean.
        final Object o = context.get(flag);
        return (o instanceof Boolean) ? ((boolean)o) : defValue;
    }
    
    static {
        SqlFunction.helper = new ValueConverter();
    }
}
