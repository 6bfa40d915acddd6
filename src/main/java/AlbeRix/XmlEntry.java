package AlbeRix;

/**
 * A feed entry backed by an "entry" XML node.
 */
class XmlEntry
{
    private XmlNode node;

    public XmlEntry(XmlNode node)
    {
        // getNode returns this same instance.
        this.node = node;
    }

    public XmlNode getNode()
    {
        return node;
    }
}
