package AlbeRix;

/** Reads a JSON document into a PathNode tree and moves a cursor over it by path. */
public class JsonPathReader
{
    public boolean hasPath(String path)
    {
        throw new UnsupportedOperationException();
    }

    public void selectPath(String path)
    {
        throw new UnsupportedOperationException();
    }

    /** Value of the selected node. */
    public Object current()
    {
        throw new UnsupportedOperationException();
    }

    /** Number of children of the selected node. */
    public int size()
    {
        throw new UnsupportedOperationException();
    }
}
