package AlbeRix;

/**
 * Holds a pair of objects and a kind number that subclasses set.
 */
public class PairHolder
{
    protected Object first;
    protected Object second;
    /**
     * Stays 0 until setKind is called; the constructor leaves it unset.
     */
    protected int kind;

    public PairHolder(Object first, Object second)
    {
        this.first = first;
        this.second = second;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }
}
