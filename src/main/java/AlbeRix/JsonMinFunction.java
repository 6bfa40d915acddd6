/*
 * Implements JSON_MIN with two modes chosen by the first argument. When it is a JsonPathReader,
 * the second argument is a path whose "[x]" segments are expanded over array indices recursively;
 * the smallest numeric value found is returned, 0 when none is found, and null after any failure,
 * which is logged. Otherwise every argument is read as a string, null or empty ones are skipped,
 * the rest are parsed as doubles and the minimum is returned, or null if none remain.
 */
package AlbeRix;

import java.sql.Types;
import java.util.Vector;

public class JsonMinFunction extends SqlFunction {

    public JsonMinFunction() {
        super("JSON_MIN", Types.DOUBLE, 1, 2);
    }

    @Override
    public Object evaluate(EvalContext functionContext, Object[] args) throws Exception {
        checkArgCount(args);

        JsonPathReader jsonReader = null;
        // In reader mode slot 0 stays null and only slot 1 holds the path; with a single argument,
        // reading slot 1 throws and the catch below turns that into a logged null.
        String[] stringArgs = new String[args.length];
        for(int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if(i == 0 && (arg instanceof JsonPathReader)) {
                jsonReader = (JsonPathReader) arg;
            } else {
                stringArgs[i] = helper.asString(arg, (String) null);
            }
        }

        if(jsonReader != null) {
            try {
                String jsonPath = PathUtil.normalize(stringArgs[1]);
                return readNumber(jsonReader, jsonPath);
            } catch (Exception e) {
                // on any failure, log it and return null
                ConnectionConfig sessionContext = functionContext.getSession();
                if (sessionContext != null) {
                    TraceLogger logger = sessionContext.getLogger();
                    if (logger != null)
                        logger.log(3, LogCategory.FUNCTION, "{0}: {1}", "JSON_MIN", StringUtil.describe(e));
                }
                return null;
            }
        }
        else {
            // Example: arguments "3", "" and "1.5" skip the empty one and return 1.5; a
            // non-numeric value such as "abc" raises a function error instead.
            Double minValue = null;
            Vector<String> items = ArrayUtils.toVector(stringArgs);
            for(String item : items) {
                if (!StringUtil.isNullOrEmpty(item)) {
                    try {
                        double nextValue = helper.asDouble(item, 0.0);
                        if (minValue == null)
                            minValue = nextValue;
                        else if (nextValue < minValue)
                            minValue = nextValue;
                    } catch(Exception ex) {
                        String message = ErrorFactory.format("The value {0} is not a numeric.", new Object[]{item});
                        throw ErrorFactory.create("Function", message, new Object[0]);
                    }
                }
            }
            return minValue;
        }
    }

    /**
     * Turns a missing or non-numeric match into 0, so reader mode returns 0 rather than null when
     * nothing matches.
     */
    private static double readNumber(JsonPathReader doc, String path) throws Exception {
        Object result = findMinValue(doc, path);
        if(result == null) {
            return 0;
        }
        return (Double) result;
    }

    /**
     * Splits at the first "[x]" only and lets recursion expand later ones. Example: "$.a[x].b" on
     * an array of three becomes "$.a[0].b", "$.a[1].b" and "$.a[2].b", and non-numeric or missing
     * values are ignored.
     */
    private static Object findMinValue(JsonPathReader doc, String path) throws Exception {
        if(!path.contains("[x]")) {
            if(!doc.hasPath(path)) {
                return null;
            } else {
                doc.selectPath(path);
                if(StringUtil.isNumber(doc.current())) {
                    return StringUtil.toDouble(doc.current(), 0.0);
                } else {
                    return null;
                }
            }
        } else {
            Object resValue = null;
            int pathLen = path.length();
            int xndx = path.indexOf("[x]");
            String mainPath = path.substring(0, xndx);
            String nextSubPath = path.substring(xndx + "[x]".length(), pathLen);

            // Selecting the array part moves the reader, and its size sets the loop bound before
            // the recursive calls select other paths.
            doc.selectPath(mainPath);
            int arrSize = doc.size();

            for(int i = 0; i < arrSize; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(mainPath);
                sb.append("[");
                sb.append(i);
                sb.append("]");
                sb.append(nextSubPath);

                String joinedPath = sb.toString();
                Object value = findMinValue(doc, joinedPath);
                if(value != null) {
                    if(resValue == null) {
                        resValue = value;
                    } else {
                        if((Double) value < (Double) resValue) {
                            resValue = value;
                        }
                    }
                }
            }
            return resValue;
        }
    }
}
