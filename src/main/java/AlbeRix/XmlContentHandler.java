/*
 * Callbacks that a streaming XML reader fires, one per parse event, in document order. Each
 * element's start and end come in matching pairs.
 */
package AlbeRix;

/**
 * SAX-style callbacks of a streaming XML reader.
 */
public interface XmlContentHandler {
    void characters(String text);

    void startDocument(String value);

    void endDocument(String value);

    void startPrefixMapping(String prefix, String uri);

    void endPrefixMapping(String prefix, String uri);

    void startElement(String namespace, String localName, String qualifiedName, boolean empty);

    void endElement(String namespace, String localName, String qualifiedName, boolean empty);

    void processingInstruction(String target, String[] data);

    void comment(String text);

    void cdata(String text);

    void ignorableWhitespace(String text);

    void error(int code, String message);
}
