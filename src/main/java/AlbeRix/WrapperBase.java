package AlbeRix;

/**
 * Base of the wrappers around a reply.
 */
class WrapperBase
{
    protected WrappedReply reply;

    public WrapperBase(WrappedReply reply)
    {
        // Stored as given; null is not rejected.
        this.reply = reply;
    }
}
