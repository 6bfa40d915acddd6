/*
 * Keeps a Vector of entries in step with the "entry" child nodes of an XML element: each mutation
 * changes the element first and the vector second. Positional operations assume the entries sit
 * together starting at the first "entry" child, so list index ndx maps to child position
 * findEntryStart() + ndx. set is built from remove and add, so it updates both sides too.
 */
package AlbeRix;

import java.util.Vector;

class XmlEntryList extends Vector implements Cloneable {
    XmlNode element;


    XmlEntryList(XmlNode element) {
        this.element = element;
    }

    // index of the first "entry" child, or the child count when there is none, where add appends
    private int findEntryStart() {
        int e = 0;
    	int max = element.getChildCount();
        while (e < max && !element.getChildAt(e).getName().equals("entry"))
            e++;
        return e;
    }

    @Override
    public void add(int ndx, Object obj) {
        // Example: with two other children before the first entry, list index 1 becomes child
        // position 3.
        int offset = (findEntryStart() + ndx);
        element.insertChild(((XmlEntry) obj).getNode(), offset);
        super.add(ndx, obj);
    }

    @Override
    public boolean add(Object obj) {
        // Appends as the element's last child, after any non-entry children that follow the
        // entries.
        element.appendChild(((XmlEntry) obj).getNode());
        return super.add(obj);
    }

    @Override
    public void clear() {
        // Removes "entry" children one at a time until none remain, while other children stay.
        while (element.findChild("entry") != null)
            element.removeFirstChild("entry");
        super.clear();
    }
    
    @Override
    public boolean remove(Object obj) {
        element.removeChild(((XmlEntry) obj).getNode());
        return super.remove(obj);
    }

    @Override
    public Object remove(int ndx) {
        int offset = (findEntryStart() + ndx);
        element.removeAt(offset);
    	return super.remove(ndx);
    }

    @Override
    public Object set(int ndx, Object obj) {
        Object ret = remove(ndx);
        add(ndx, obj);
        return ret;
    }

}
