/*
 * Listener contract with the same twelve signatures as EngineEvents, so an adapter implementing
 * EngineEvents can pass each event straight through here with unchanged arguments.
 */
package AlbeRix;

/**
 * Listener handed to LoggingEngineAdapter.
 */
public interface EngineListener {
    void onSignedKey(String host, String userName, int cachedId, String signedKey);

    void onUserMessage(String host, String userName, String message);

    void onReset();

    void onCachedKey(String host, String userName, int cachedId, String key);

    void onPublicKey(int cachedId, String publicKey);

    void onFingerprint(String userId, String fingerprint);

    void onSignedMessage(String host, String userName, String message, String signedKey);

    void onPasswordRequest(String hostName, String userName, String password);

    void onPasswordChange(String hostName, String userName, String password);

    void onLog(String message);

    void onUserSignature(String host, String userName, String message, String signedKey);

    /**
     * As in EngineEvents, the argument order must match exactly, because the String parameters
     * cannot be told apart by type.
     */
    void onPacket(int packetLength, String packet, int bitLocation, String hexString, String textSoFar, String packetData, String textTo, int requestedLength);
}
