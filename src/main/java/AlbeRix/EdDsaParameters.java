/*
 * Holds an EdDSA parameter set by its curve name, with shared instances for Ed25519 and Ed448;
 * other names can be built through the public constructor.
 */
package AlbeRix;

/**
 * EdDSA parameter set, named by its curve.
 */
class EdDsaParameters {
    static final EdDsaParameters ED25519 = new EdDsaParameters("Ed25519");
    static final EdDsaParameters ED448 = new EdDsaParameters("Ed448");

    private String name;

    public EdDsaParameters(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
