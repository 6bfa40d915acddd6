package AlbeRix;

import java.util.Vector;

/**
 * A small DOM node: a name, a text and ordered child nodes.
 */
public class XmlNode
{
    private String name;
    private String text;
    private XmlNode parent;
    private Vector<XmlNode> children = new Vector<XmlNode>();

    public XmlNode()
    {
    }

    public XmlNode(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public XmlNode getParent()
    {
        return parent;
    }

    public int getChildCount()
    {
        return children.size();
    }

    public XmlNode getChildAt(int index)
    {
        return children.elementAt(index);
    }

    public void appendChild(XmlNode child)
    {
        child.parent = this;
        children.addElement(child);
    }

    public void insertChild(XmlNode child, int index)
    {
        child.parent = this;
        children.insertElementAt(child, index);
    }

    /** First child with the name, or null. */
    public XmlNode findChild(String childName)
    {
        for (int i = 0; i < children.size(); i++) {
            XmlNode c = children.elementAt(i);
            if (childName.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    /** Removes the first child with the name; false when there is none. */
    public boolean removeFirstChild(String childName)
    {
        XmlNode c = findChild(childName);
        return c != null && removeChild(c);
    }

    public boolean removeChild(XmlNode child)
    {
        if (children.removeElement(child)) {
            child.parent = null;
            return true;
        }
        return false;
    }

    public XmlNode removeAt(int index)
    {
        XmlNode c = children.remove(index);
        c.parent = null;
        return c;
    }
}
