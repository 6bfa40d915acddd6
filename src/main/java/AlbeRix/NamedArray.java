/*
 * Holds a name with string values; count takes values.length once, at construction.
 */
package AlbeRix;

class NamedArray
{
    public String name = "";
    public int count = 0;
    public String[] values = new String[0];

    NamedArray(String name, String[] values)
    {
        this.name = name;
        count = values.length;
        this.values = values;
    }
}
