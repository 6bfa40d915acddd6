/*
 * Reads entries of the inherited item list as unboxed booleans.
 */
package AlbeRix;

class BooleanList extends AbstractItemList
{
    public boolean getBoolean(int offset)
    {
        return (Boolean)items.get(offset);
    }
}
