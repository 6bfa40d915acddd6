/*
 * Listener interface with the same event methods as ConfigCallback; an implementation receives
 * configuration events, among them each parsed value through onValue with its identifier and text.
 */
package AlbeRix;

/**
 * Listener handed to ConfigWrapper; receives the ConfigEngine events.
 */
public interface ConfigEventListener {
    void onMessage(String messageId);

    void printToConsole(String message);

    void logCommunication(String message, String sendReceive, String data, boolean masking);

    void showDataEntryPage(String dataEntryPage);

    void showNumberedMessage(int number, String message);

    void reportError(String errorType, String[] args);

    void onConfigProperty(String configProperty);

    void onItem(String item);

    void onText(String text);

    void onElement(String node, String elementAccessor);

    void onCollectionElement(String nl, String collection, String element, boolean unique);

    void onValue(String identifier, String value);
}
