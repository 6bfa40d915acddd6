/*
 * SQL XML_ESCAPE over exactly one argument. A null argument passes through, a String is returned
 * through StringUtil.xmlEscape, and any other type raises an invalid-parameter error.
 */
package AlbeRix;

import java.sql.Types;

/**
 * XML_ESCAPE function.
 *
 */
public class XmlEscapeFunction extends SqlFunction {

	public XmlEscapeFunction() {
		super("XML_ESCAPE", Types.VARCHAR, 1, 1);
	}

	@Override
	public Object evaluate(EvalContext ec, Object[] args) throws Exception {
		checkArgCount(args);
		
		if (isNullArg(args[0])) {
			return null;
		}
		
		if (args[0] instanceof String) {
			return StringUtil.xmlEscape((String) args[0]);
		} else {
			throw ErrorFactory.createException("Function",
					ErrorFactory.localize("The parameter is not a valid value."), new Object[0]);
		}
	}

}
