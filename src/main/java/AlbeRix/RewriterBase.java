package AlbeRix;

/** A link of the statement rewrite chain; each rule hands the session on to the next one. */
public abstract class RewriterBase
{
    protected TraceLogger logger;
    protected String ruleName;
    protected final RewriterBase next;

    public RewriterBase(RewriterBase next)
    {
        this.next = next;
        // Defaults to the subclass's simple name; not final, so a rule may set its own.
        this.ruleName = getClass().getSimpleName();
    }

    public SessionHolder rewrite(SessionHolder session)
    {
        // A rule that does not override this passes the session on unchanged; the last link
        // returns it as is.
        return (this.next == null) ? session : this.next.rewrite(session);
    }
}
