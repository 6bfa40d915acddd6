/*
 * Tests a single value, or a whole list of values, against a condition each implementation
 * defines.
 */
package AlbeRix;

import java.util.List;

public interface ValueMatcher
{
    boolean matches(Object value);

    boolean matchesAll(List<Object> values);

}
