/*
 * Eight void callbacks an engine raises toward CryptoEventBridge. The signatures are identical to
 * EventListener's, so the bridge can forward each event with the same arguments.
 */
package AlbeRix;

/**
 * Events a CryptoEngine raises; CryptoEventBridge implements them.
 */
public interface EventSink {
    void onInfo(int id, String message);

    void onWarning(int id, String message);

    void onError(int id, String message);

    void onFlags(String prefix, boolean[] flags);

    void onKeyInfo(String name, String publicKey, String privateKey, String fingerprint, String info, boolean trusted);

    void onBlock(byte[] buffer, String pubring, String secring, String keyName, boolean[] flags);

    void onMessage(String message);

    void onData(int type, long offset, int length, byte[] buffer);
}
