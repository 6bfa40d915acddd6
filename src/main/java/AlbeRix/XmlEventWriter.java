/*
 * Receives the pieces of an XML result as calls: elements and attributes in string, int,
 * namespaced and optional forms, free text, name-value pairs, coded messages, per-row error
 * details with column, state, message and count, and an end-of-document signal.
 */
package AlbeRix;

public interface XmlEventWriter {
    void addAttribute(String element, String name, String value);

    void endDocument();

    void addCodedMessage(int code, String message);

    void addText(String text);

    void addElement(String namespace, String name, String value, String type);

    void addIntElement(String namespace, String name, int value, String type);

    void addIntAttribute(String element, String name, int value, String type);

    void addRowDetail(int row, String column, int code, String state, String message, String detail, String value, int count);

    void addNamespacedElement(String prefix, String namespace, String name, String value);

    void addOptionalAttribute(String element, String name, String value);

    void addNamespacedValue(String namespace, String name, String value);

    void addPair(String name, String value);
}
