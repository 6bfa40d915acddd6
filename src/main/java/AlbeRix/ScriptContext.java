package AlbeRix;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * State of one script run: the output, the optional feed, the items that templates read,
 * the tags being run and the error reported last.
 */
public class ScriptContext
{
    private OutputStream output;
    /** receives the output of print tags with printtofeed="true"; may be null */
    public OutputStream feed;
    private Hashtable<String, String> items = new Hashtable<String, String>();
    private Vector<ExecutableTag> tags = new Vector<ExecutableTag>();
    private String location;
    private AuthException lastError;
    private ExecutableTag lastErrorTag;

    public ScriptContext(OutputStream output)
    {
        this.output = output;
    }

    public OutputStream getOutput()
    {
        return output;
    }

    /** The item value, or null. Names ignore case. */
    public String get(String name)
    {
        // Names are lowercased, so a null name throws a NullPointerException.
        return items.get(name.toLowerCase());
    }

    public void set(String name, String value)
    {
        // A null value removes the item, since a Hashtable cannot hold null values.
        if (value == null) {
            items.remove(name.toLowerCase());
        } else {
            items.put(name.toLowerCase(), value);
        }
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void enterTag(ExecutableTag tag)
    {
        tags.addElement(tag);
    }

    public void exitTag(ExecutableTag tag)
    {
        // The tag and every tag entered after it are dropped; a tag that is not on the stack
        // leaves it unchanged.
        int i = tags.lastIndexOf(tag);
        if (i >= 0) {
            tags.setSize(i);
        }
    }

    /** Records an error; as it passes up through the enclosing tags, the innermost reporter is kept. */
    public void reportError(ExecutableTag tag, AuthException e)
    {
        // When outer tags report the same exception again, the tag that reported it first is kept.
        if (e != lastError) {
            lastError = e;
            lastErrorTag = tag;
        }
    }
}
