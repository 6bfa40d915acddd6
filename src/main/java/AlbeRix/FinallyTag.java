package AlbeRix;

/**
 * Runs its children; a try tag runs it after its body whatever happened.
 */
public class FinallyTag implements ExecutableTag
{
    /**
     * Any of these four element names is accepted for the same tag.
     */
    final static TagAliases TAG_NAME = new TagAliases("finally", "rsb:finally", "api:finally", "arc:finally");
    private ScriptElement element;

    public FinallyTag(ScriptElement element) throws TagException
    {
        this.element = element;
        TAG_NAME.resolve(element);
    }

    @Override
    public void run(ScriptContext context) throws AuthException
    {
        // The location is set before the children run, so it is current while they run.
        context.setLocation(element.location);
        element.runChildren(context);
    }
}
