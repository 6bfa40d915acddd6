package AlbeRix;

/**
 * An error raised by a script tag; carries the tag name and its element.
 */
public class TagException extends AuthException
{
    private String tagName;
    private ScriptElement element;

    public TagException(String tagName, String message, ScriptElement element)
    {
        super("tag", message);
        this.tagName = tagName;
        this.element = element;
    }

    public String getTagName()
    {
        return tagName;
    }

    public ScriptElement getElement()
    {
        return element;
    }
}
