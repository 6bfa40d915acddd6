/*
 * Implements the SQL function JSON_AVG with a DOUBLE result. Each argument is turned into text,
 * the texts go to JsonNodeReader.selectNodes, and every non-null node string is parsed as a double
 * and averaged. A value that fails to parse raises a Function error naming that value.
 */
package AlbeRix;

import java.sql.Types;
import java.util.Vector;

/**
 * JSON_AVG: Gets the average value of result nodes
 *
 */
public class JsonAvgFunction extends SqlFunction {
  public JsonAvgFunction() {
    super("JSON_AVG", Types.DOUBLE, 1, 2);
  }

  @Override
  public Object evaluate(EvalContext cx, Object[] params) throws Exception {
    checkArgCount(params);

    String[] xmlText = new String[params.length];
    for (int i = 0; i < params.length; i++) {
      Object arg = params[i];
      xmlText[i] = helper.toText(arg, (String) null);
    }

    Vector<String> nodes = JsonNodeReader.selectNodes(xmlText);
    double sum = 0.0;
    int count = 0;
    for (Object s : nodes) {
      if (s != null) {
        count++;
        String s2 = (String) s;
        try {
            sum += StringUtil.parseDouble(s2, 0.0);
        } catch (Exception ex) {
          throw ErrorFactory.create("Function", ErrorFactory.format("The value {0} is not a numeric.", new Object[] {
              s2}), new Object[0]);
        }
      }
    }
    // Null nodes are not counted, so with nodes "2", null and "4" the sum is 6, the count is 2 and
    // the result is 3.0; if every node is null the result is SQL null.
    if (count == 0) {
        return null;
    }
    return sum / count;
  }

}
