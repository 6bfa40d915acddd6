package AlbeRix;

import java.util.Vector;

/**
 * A parsed script tag: name, body text, attributes, nested elements and the tag object
 * (handler) built for it.
 */
public class ScriptElement
{
    public String name;
    public String text = "";
    /** ScriptAttribute items */
    public Vector attributes = new Vector();
    /** where the element starts in the script, for error reports */
    public String location;
    /** the tag built for this element, or null */
    public Object handler;
    private Vector children = new Vector();

    public ScriptElement(String name, String text)
    {
        this.name = name;
        // Null text is stored as "", so readers of text need no null check.
        this.text = text == null ? "" : text;
    }

    public String getName()
    {
        return name;
    }

    /** ScriptElement items, in script order. */
    public Vector getChildren()
    {
        return children;
    }

    public void addChild(ScriptElement child)
    {
        children.addElement(child);
    }

    /** Takes the child out of this element's children (it keeps its handler). */
    public void detachChild(ScriptElement child)
    {
        // Only the first occurrence is removed.
        children.removeElement(child);
    }

    /** Runs the handlers of the children in order; children without an executable handler are skipped. */
    public void runChildren(ScriptContext context) throws AuthException
    {
        // The size is read on every pass, so children added during a run are also run.
        for (int i = 0; i < children.size(); i++) {
            Object h = ((ScriptElement) children.elementAt(i)).handler;
            // Null handlers and handlers that are not an ExecutableTag are skipped.
            if (h instanceof ExecutableTag) {
                ((ExecutableTag) h).run(context);
            }
        }
    }
}
