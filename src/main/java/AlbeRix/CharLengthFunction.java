/*
 * Registers CHAR_LENGTH as an SQL function that returns an INTEGER and takes exactly one argument.
 */
package AlbeRix;

import java.sql.Types;

public class CharLengthFunction extends SqlFunction {
    public CharLengthFunction() {
        super("CHAR_LENGTH", Types.INTEGER, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext cc, Object[] args) throws Exception {
        checkArgCount(args);
        // Only strings are measured here, counted in UTF-16 code units. Any other argument, null
        // included, is handed to FallbackFunction along with the context.
        if (args[0] instanceof String) {
            String value = (String)args[0];
            return value.length();
        }
        return new FallbackFunction().evaluate(cc, args);
    }
}
