/*
 * A mutable tree node that holds a name, a text and an ordered list of children. The child
 * operations read and change that list either by index or by name, and the name searches always
 * take the first match.
 */
package AlbeRix;

import java.util.Vector;

/**
 * A small DOM node: a name, a text and ordered child nodes.
 */
public class XmlNode
{
    private String name;
    private String text;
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

    public int getChildCount()
    {
        return children.size();
    }

    public XmlNode getChildAt(int index)
    {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to getChildCount minus one.
        return children.elementAt(index);
    }

    public void appendChild(XmlNode child)
    {
        children.addElement(child);
    }

    public void insertChild(XmlNode child, int index)
    {
        // index may equal getChildCount, which appends; later children shift up by one.
        children.insertElementAt(child, index);
    }

    /** First child with the name, or null. */
    public XmlNode findChild(String childName)
    {
        for (int i = 0; i < children.size(); i++) {
            XmlNode c = children.elementAt(i);
            // childName must not be null; children whose name is null never match.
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
        // XmlNode does not override equals, so this removes only this same instance, and returns
        // false when it is absent.
        return children.removeElement(child);
    }

    public XmlNode removeAt(int index)
    {
        // Later children shift down by one; the removed node is returned.
        return children.remove(index);
    }
}
