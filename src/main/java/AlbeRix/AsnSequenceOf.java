package AlbeRix;

import java.util.List;

/**
 * SEQUENCE OF: items are decoded with createElement and encoded in order.
 */
class AsnSequenceOf extends BaseEncoder {
    /** the same list as elements */
    List items = elements;

    public AsnSequenceOf() {
        tag = 0x30;
    }

    /**
     * Decoding calls this once per item; subclasses override it to give the item type.
     */
    protected AsnElement createElement() {
        return new AsnElement();
    }

    @Override
    protected BaseEncoder newElement() {
        return createElement();
    }
}
