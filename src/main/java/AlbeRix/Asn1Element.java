package AlbeRix;

/**
 * Primitive element: an INTEGER by default, or a context-tagged element after setTag.
 */
class Asn1Element extends BaseEncoder {
    public Asn1Element() {
        // 0x02 is the INTEGER tag; setTag replaces it for context-tagged use.
        tag = 0x02;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
