/*
 * Public key holding raw EdDSA key bytes with their parameter set. getEncoded wraps the bytes in a
 * PublicKeyInfo whose algorithm is looked up by the parameter name, and the format is reported as
 * X.509.
 */
package AlbeRix;

import java.security.PublicKey;

class EdDsaPublicKey implements PublicKey {
    private EdDsaParameters params;
    private byte[] keyBytes;

    public EdDsaPublicKey(byte[] keyBytes, EdDsaParameters params) {
        this.params = params;
        this.keyBytes = keyBytes;
    }

    public int getKeySizeBits() {
        // Size is eight bits per key byte, so 32 bytes give 256. A null array gives 0.
        if (keyBytes == null) {
            return 0;
        } else
            return keyBytes.length * 8;
    }

    @Override
    public byte[] getEncoded() {
        PublicKeyInfo pki = new PublicKeyInfo();
        pki.algorithmId = AlgorithmIdentifiers.forName(params.getName());
        pki.keyData = keyBytes;
        return pki.encode();
    }

    public EdDsaParameters getParams() {
        return params;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    @Override
    public String getAlgorithm() {
        return "EdDSA";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use the key bytes only, so keys with equal bytes but different
        // parameters compare equal.
        if (!(other instanceof EdDsaPublicKey)) {
            return false;
        }
        return ByteArrays.areEqual(this.getKeyBytes(), ((EdDsaPublicKey) other).getKeyBytes());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(this.getKeyBytes());
    }
}
