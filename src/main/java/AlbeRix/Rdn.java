package AlbeRix;

/**
 * RelativeDistinguishedName: a SET OF AttributeTypeAndValue, kept as its content bytes.
 */
class Rdn extends AsnElement {
    public Rdn() {
        // 0x31 is the DER tag of a SET: universal class 17 with the constructed bit 0x20.
        tag = 0x31;
    }
}
