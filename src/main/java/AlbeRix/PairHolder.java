package AlbeRix;

/**
 * Holds a pair of objects and a kind number that subclasses set.
 */
public class PairHolder
{
    protected Object first;
    protected Object second;
    protected int kind;

    public PairHolder(Object first, Object second)
    {
        this.first = first;
        this.second = second;
    }

    public Object getFirst()
    {
        return first;
    }

    public Object getSecond()
    {
        return second;
    }

    public int getKind()
    {
        return kind;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }
}
