/*
 * Evaluates a function by passing its first parameter, or null when there is none, to the shared
 * DateParser.
 */
package AlbeRix;

/**
 * A default function handler
 */
public class DefaultFunctionHandler extends BaseFunction implements FunctionHandler {

    @Override
    public String evaluate(String tempName, String[] params) throws AuthException {
        return DateParser.getInstance().parse((params != null && params.length > 0) ? params[0] : null);
    }

}
