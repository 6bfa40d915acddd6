package AlbeRix;

/**
 * Events of a push XML parser. characters gives the whole text of an element.
 */
public interface BatchEventListener
{
   void startDocument(String value);

   void endDocument(String value);

   void error(int code, String message);

   void processingInstruction(String target, String[] data);

   void comment(String text);

   void cdata(String text);

   void ignorableWhitespace(String text);

   void startPrefixMapping(String prefix, String uri);

   void endPrefixMapping(String prefix, String uri);

   /**
    * Called once per element with its whole text, rather than in pieces.
    */
   void characters(String text);

   void startElement(String namespace, String localName, String qualifiedName, boolean empty);

   void endElement(String namespace, String localName, String qualifiedName, boolean empty);
}
