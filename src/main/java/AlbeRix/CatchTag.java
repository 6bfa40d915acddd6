/*
 * A script tag that holds one error at a time. The caller passes it in with setError, calls run,
 * then asks isHandled whether the children ran. A null error or a code that does not match leaves
 * handled false, so the caller can pass the error on.
 */
package AlbeRix;

import java.util.Enumeration;

/**
 * Runs its children when the error handed to it has its code (attribute code, "*" or none for any).
 */
public class CatchTag implements ExecutableTag
{
    final static TagAliases TAG_NAME = new TagAliases("catch", "rsb:catch", "api:catch", "arc:catch");
    private ScriptElement element;
    private String code = "*";
    private AuthException error;
    private boolean handled = false;

    public CatchTag(ScriptElement element) throws TagException
    {
        this.element = element;
        String tagName = TAG_NAME.resolve(element);
        Enumeration attrs = element.attributes.elements();
        while (attrs.hasMoreElements()) {
            ScriptAttribute attr = (ScriptAttribute) attrs.nextElement();
            if (attr.getName().equalsIgnoreCase("code")) {
                code = attr.getValue();
            } else {
                // Any attribute other than code is rejected when the script is parsed, not when it
                // runs.
                throw new TagException(tagName, "Unknown attribute \"" + attr.getName() + "\".", element);
            }
        }
    }

    public void setError(AuthException error)
    {
        this.error = error;
        // Clears the earlier outcome so that a result from a previous error is not reported again.
        this.handled = false;
    }

    public boolean isHandled()
    {
        return handled;
    }

    @Override
    public void run(ScriptContext context) throws AuthException
    {
        // The match ignores case, so code "abc" handles an error whose code is "ABC".
        handled = error != null && ("*".equals(code) || code.equalsIgnoreCase(error.getCode()));
        if (handled) {
            context.setLocation(element.location);
            element.runChildren(context);
        }
    }
}
