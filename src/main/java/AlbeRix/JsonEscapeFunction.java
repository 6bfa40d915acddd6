/*
 * Implements the SQL function JSON_ESCAPE: a null argument yields null, a string is escaped with
 * StringUtil.escapeJson with its flag off, and any other argument type raises a function error.
 */
package AlbeRix;

import java.sql.Types;

public class JsonEscapeFunction extends SqlFunction {
    public JsonEscapeFunction() {
        // JSON_ESCAPE takes exactly one argument and returns text.
        super("JSON_ESCAPE", Types.VARCHAR, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] param) throws Exception {
        checkArgCount(param);
        if (isNullArg(param[0]))
            return null;
        if (param[0] instanceof String) {
            return StringUtil.escapeJson((String)param[0], false);
        } else
            throw ErrorFactory.create("Function", ErrorFactory.translate("The parameter is not a valid value."), new Object[0]);
    }
}
