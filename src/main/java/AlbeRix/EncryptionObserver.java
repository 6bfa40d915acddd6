/*
 * Declares the same four callbacks as EncryptionEventSink, for messages, text values, byte data
 * and named flag arrays, each with an event type.
 */
package AlbeRix;

/**
 * Events a TextCipher raises; TextEncryptor implements them.
 */
public interface EncryptionObserver {
    void onMessage(String type, String value);

    void onText(String type, String name, String ext, String value);

    void onData(String type, String name, String tag, byte[] value);

    void onFlags(String type, String[] names, String tag, boolean[] value);
}
