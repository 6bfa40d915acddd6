package AlbeRix;

import java.util.Vector;

/**
 * Base of the small typed lists: holds the items and gives the key/value/compare hooks
 * that subclasses override for lookups and sorting.
 */
abstract class AbstractItemList
{
    /**
     * Items keep insertion order; index 0 is the first item added.
     */
    protected Vector<Object> items = new Vector<Object>();

    protected AbstractItemList()
    {
    }

    /**
     * A null array gives an empty list; null elements in the array are kept.
     */
    protected AbstractItemList(Object[] initial)
    {
        if (initial != null) {
            for (int i = 0; i < initial.length; i++) {
                items.add(initial[i]);
            }
        }
    }

    public int count()
    {
        return items.size();
    }

    public void add(Object item)
    {
        items.add(item);
    }

    public Object getElement(int index) throws AuthException
    {
        // Bad indexes fail with the checked AuthException, code "0", not an unchecked exception.
        if (index < 0 || index >= items.size()) {
            throw new AuthException("0", "Index out of range: " + index);
        }
        return items.get(index);
    }

    /** Key of an item; the default is its text form. */
    protected String keyOf(Object item)
    {
        // A null item has a null key, which compareText sorts first.
        return item == null ? null : item.toString();
    }

    /** Value of a named column of an item; the default is the key. */
    protected String valueOf(Object item, String column)
    {
        return keyOf(item);
    }

    /**
     * Orders items by key, ignoring case, e.g. "apple" before "Banana".
     */
    public int compare(Object first, Object second)
    {
        return compareText(keyOf(first), keyOf(second));
    }

    /** Case-insensitive text order; null sorts first. */
    protected int compareText(String a, String b)
    {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareToIgnoreCase(b);
    }
}
