package AlbeRix;

/**
 * Base of constructed structures that write their own content in encode.
 */
class Asn1Structure extends BaseEncoder {
    public Asn1Structure() {
        // 0x30 is SEQUENCE with the constructed bit set.
        tag = 0x30;
    }
}
