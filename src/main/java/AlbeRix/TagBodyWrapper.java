/*
 * Passes a reply to the wrapper base and adds no behaviour.
 */
package AlbeRix;

class TagBodyWrapper extends WrapperBase {
    public TagBodyWrapper(WrappedReply reply) {
        super(reply);
    }
}
