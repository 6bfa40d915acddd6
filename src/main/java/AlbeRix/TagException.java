package AlbeRix;

/**
 * An error raised by a script tag; carries the tag name and its element.
 */
public class TagException extends AuthException
{
    public TagException(String tagName, String message, ScriptElement element)
    {
        // Every tag error is raised with "tag" as its first AuthException argument.
        super("tag", message);
    }
}
