package AlbeRix;

/**
 * A reply object held by a WrapperBase.
 */
class WrappedReply
{
}
