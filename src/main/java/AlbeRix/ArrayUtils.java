/*
 * Turns an array into a new Vector of its items; a null array gives an empty Vector.
 */
package AlbeRix;

import java.util.Arrays;
import java.util.Vector;

/** Array helpers. */
public class ArrayUtils
{
    public static <T> Vector<T> toVector(T[] items)
    {
        return (items == null) ? new Vector<T>() : new Vector<T>(Arrays.asList(items));
    }
}
