/*
 * Presents grouped parameters as a Swing tree, where the root holds groups, each group holds
 * parameters, and only parameters are leaves. A separate flat row numbering walks the groups in
 * order. Each group counts as one row, and its parameters count only while the group is not
 * collapsed. indexOfName, getNodeAt, getValueAt, setValueAt and setGroupCollapsed all use these
 * rows, so the row numbers shift whenever a group collapses or expands. String values are stored
 * encoded through ValueCodec, and they are decoded or masked with stars when read back.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class ParameterTreeModel implements TreeModel 
{
    private ParameterRoot root;
    private EventListenerList listeners = new EventListenerList();
    
    public ParameterTreeModel()
    {
        root = new ParameterRoot();
    }
    
    public void addParameter(String groupName, String name, String label, 
            String type, Object value, Object defaultValue, boolean required, boolean masked) 
    {
        ParameterGroup g = null;
        // The loop does not stop at a match, so when several groups share a name ignoring case,
        // the last one wins. groupName must not be null here.
        for (ParameterGroup tmp : root.groups)
        {
            if (groupName.equalsIgnoreCase(tmp.name))
                g = tmp;
        }
        
        if (g == null)
        {
            g = new ParameterGroup(groupName);
            root.groups.add(g);
        }

        // Parameter names are not checked for duplicates; each call appends a new entry.
        g.parameters.add(new Parameter(name, label, type, value, defaultValue, required, masked));
    }
    
    @Override
    public Object getRoot() 
    {
        return root;
    }
    
    @Override
    public Object getChild(Object parent, int index) 
    {
        // The index goes to List.get unchecked, so an index out of range throws
        // IndexOutOfBoundsException.
        if (parent instanceof ParameterRoot)
            return ((ParameterRoot)parent).groups.get(index);
        
        if (parent instanceof ParameterGroup)
            return ((ParameterGroup)parent).parameters.get(index);
        
        return null;
    }
    
    @Override
    public int getChildCount(Object parent) 
    {
        if (parent instanceof ParameterRoot)
            return((ParameterRoot)parent).groups.size();
        if (parent instanceof ParameterGroup)
            return((ParameterGroup)parent).parameters.size();
        
        return 0;
    }
    
    @Override
    public boolean isLeaf(Object node) 
    {
        if (node instanceof Parameter)
            return true;
        return false;
    }
    
    /**
     * Values change by row through setValueAt instead; this override leaves the model as it is.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) 
    {
    }
    
    @Override
    public int getIndexOfChild(Object parent, Object child) 
    {
        if (parent instanceof ParameterRoot)
            return ((ParameterRoot)parent).groups.indexOf(child);
        if (parent instanceof ParameterGroup)
            return ((ParameterGroup)parent).parameters.indexOf(child);
        return -1;
    }
    
    @Override
    public void addTreeModelListener(TreeModelListener l) 
    {
        listeners.add(TreeModelListener.class, l);
    }
    
    @Override
    public void removeTreeModelListener (TreeModelListener l) 
    {
        listeners.remove(TreeModelListener.class, l);
    }

    /**
     * Search for a group or parameter label matching the specified name and return its row in the tree.
     * 
     * @param name The name to search for.
     * @return Row of the last match in the tree, or -1 if not found
     */
    public int indexOfName(String name)
    {
        // n counts rows the same way getNodeAt does, starting at -1 so that the first group is row
        // 0. For example, with group A expanded and holding two parameters, then group B, A is row
        // 0, its parameters are rows 1 and 2, and B is row 3.
        int n = -1;
        int rv = -1;
        for (ParameterGroup g : root.groups)
        {
            ++n;
            if (StringUtil.equalsNullSafe(g.name, name))
                rv = n;
            
            // A collapsed group takes no rows for its parameters, so their labels cannot match.
            if (!g.collapsed)
            {
                for (Parameter p : g.parameters)
                {
                    ++n;
                    if (StringUtil.equalsNullSafe(p.label, name))
                        rv = n;
                }
            }
        }
       
        return rv;
    }
    
    public Object getValueAt(int row)
    {
        Object item = getNodeAt(row);

        if (item instanceof Parameter)
        {
            // Decode encoded string values for display
            Object tmp = ((Parameter)item).value;
            // The decoded text is what gets displayed. For a masked parameter the star count is
            // taken from the decoded value.
            if (tmp instanceof String && ValueCodec.isEncoded((String)tmp))
                tmp = ValueCodec.decode((String)tmp);

            // If the attribute is marked as "masked", then just output a string with the right number of characters
            if (((Parameter)item).masked && ((Parameter)item).value != null)
            {
                // A decoded value of "abc" becomes "***".
                int length = tmp.toString().length();
                StringBuilder sb = new StringBuilder(length);
                while (length-- > 0)
                    sb.append("*");
                tmp = sb.toString();
            }
            
            return tmp;
        }
        
        return null;
    }
    
    public void setValueAt(int row, Object value)
    {
        // Encode string values before storing them
        if (value instanceof String && !ValueCodec.isEncoded((String)value))
            value = ValueCodec.encode((String)value);
        
        // Encoding happens before the row lookup, so when the row is a group or past the end, the
        // value is dropped.
        Object item = getNodeAt(row);
        if (item instanceof Parameter)
            ((Parameter)item).value = value;
    }
    
    public Object getNodeAt(int row)
    {
        int n = -1;
        for (ParameterGroup g : root.groups)
        {
            // Incrementing before the comparison makes row 0 the first group. A negative row, or
            // one past the last visible node, returns null.
            if (++n == row)
                return g;
            
            if (!g.collapsed)
            {
                for (Parameter p : g.parameters)
                {
                    if (++n == row)
                        return p;
                }
            }
        }

        return null; 
    }
    
    public void setGroupCollapsed(int row, boolean collapsed)
    {
        Object item = getNodeAt(row);
        // A row that lands on a parameter, or on nothing, is ignored.
        if (item instanceof ParameterGroup)
            ((ParameterGroup)item).collapsed = collapsed;
    }
    
    /**
     * This is an inner class, so each group belongs to an enclosing model instance. parameters is
     * the list that addParameter appends to.
     */
    public class ParameterGroup
    {
        public final String name;
        public List<Parameter> parameters;
        public boolean collapsed;
        
        public ParameterGroup(String name) 
        {
            this.name = name;
            this.parameters = new ArrayList<Parameter>();
            collapsed = false;
        }
        
        @Override
        public String toString()
        {
            return name;
        }
    }
    
    public static class Parameter
    {
        public final static String[] BOOLEAN_VALUES = { "true", "false" };
        
        public final String name;
        public final String label;
        public final String type;

        public final Object defaultValue;
        public final boolean required;
        public final boolean masked;
        /**
         * value is the only mutable field. setValueAt writes it, already encoded when it is a
         * string.
         */
        public Object value;

        public Parameter(String name, String label, String type,
                         Object value, Object defaultValue, boolean required, boolean masked) 
        {
            this.name = name;
            this.label = label;
            this.type = type;
            this.value = value;
            this.defaultValue = defaultValue;
            this.required = required;
            this.masked = masked;
        }
        
        public boolean isBoolean()
        {
            // Accepts "Boolean" or "bool" in any letter case.
            return StringUtil.equalsIgnoreCase("Boolean", type) || StringUtil.equalsIgnoreCase("bool", type);
        }
        
        @Override
        public String toString()
        {
            return name;
        }
    }
    
    /**
     * The order of groups in this list is the row order that getNodeAt and indexOfName count
     * through.
     */
    class ParameterRoot
    {
        public List<ParameterGroup> groups;
        
        public ParameterRoot()
        {
            groups = new ArrayList<ParameterGroup>();
        }
    }
}
