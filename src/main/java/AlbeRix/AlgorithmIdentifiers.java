/*
 * Maps four key algorithm names, in any letter case, to dotted object identifiers; any other name
 * throws SshException.
 */
package AlbeRix;

/**
 * Object identifiers of the key algorithms, by name.
 */
final class AlgorithmIdentifiers {
    private AlgorithmIdentifiers() {
    }

    static String forName(String name) {
        if ("Ed25519".equalsIgnoreCase(name))
            return "1.3.101.112";
        if ("Ed448".equalsIgnoreCase(name))
            return "1.3.101.113";
        if ("X25519".equalsIgnoreCase(name))
            return "1.3.101.110";
        if ("X448".equalsIgnoreCase(name))
            return "1.3.101.111";
        // A null name also ends here, since equalsIgnoreCase(null) is false.
        throw new SshException("Unknown algorithm: " + name);
    }
}
