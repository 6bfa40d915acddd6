package AlbeRix;

/**
 * An ASN.1 ANY element of whatever tag it reads. Adds no members; it only fixes a package-private type over BaseEncoder.
 */
class Asn1Any extends BaseEncoder {
    /**
     * No tag is set here, unlike the other elements' constructors.
     */
    Asn1Any() {
    }
}
