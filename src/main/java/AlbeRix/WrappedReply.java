package AlbeRix;

/**
 * A reply object held by a WrapperBase.
 */
class WrappedReply
{
    public Object body;

    public WrappedReply(Object body)
    {
        this.body = body;
    }
}
