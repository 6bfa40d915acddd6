package AlbeRix;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Holds the JCA key pair built from a key's parameters.
 */
abstract class BaseKeyHolder {
    int keyType;
    PublicKey publicKey;
    PrivateKey privateKey;

    /** The key factory of the named provider, or of the default providers when none is named. */
    KeyFactory getKeyFactory(String algorithm, String provider) throws GeneralSecurityException {
        // With no provider named, JCA takes the first installed provider that supports the
        // algorithm.
        if (provider == null || provider.length() == 0)
            return KeyFactory.getInstance(algorithm);
        // An unknown provider name throws NoSuchProviderException.
        return KeyFactory.getInstance(algorithm, provider);
    }

    public abstract int keySize();
}
