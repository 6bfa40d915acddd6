package AlbeRix;

/**
 * A node slot of a NodeTriple; holds an optional value.
 */
class Node
{
    public Object value;

    public Node()
    {
    }
}
