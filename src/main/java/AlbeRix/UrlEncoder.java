/*
 * Offers a static query-value encoder and an XML content handler that ignores every event except
 * error, which it forwards to the listener when one is set.
 */
package AlbeRix;

public class UrlEncoder extends Constants implements XmlContentHandler {
   private ParseErrorListener listener;

   /**
    * Encodes with UrlCodec, then rewrites its output character by character: * becomes %2a, %20
    * before the last three characters becomes a space again, and a dot in the final position
    * becomes %2E.
    */
   public static String encodeQueryValue(String value) throws SshException {
      UrlCodec codec = new UrlCodec(null, new Object());
      codec.setInput(ByteUtil.toBytes(value));
      codec.setMode(3);
      codec.setFlags(2);
      String encoded = ByteUtil.fromBytes(codec.encode());
      StringBuffer result = new StringBuffer();

      for(int i = 0; i < encoded.length(); ++i) {
         char current = encoded.charAt(i);
         if (current == '*') {
            result.append("%2a");
         } else if (i < encoded.length() - 3 && current == '%' && encoded.charAt(i + 1) == '2' && encoded.charAt(i + 2) == '0') {
            result.append(' ');
            i += 2;
         } else if (i == encoded.length() - 1 && current == '.') {
            result.append("%2E");
         } else {
            result.append(current);
         }
      }

      return result.toString();
   }

   @Override
   public void characters(String text) {
   }

   @Override
   public void startDocument(String value) {
   }

   @Override
   public void endDocument(String value) {
   }

   @Override
   public void endPrefixMapping(String prefix, String uri) {
   }

   @Override
   public void startElement(String namespace, String localName, String qualifiedName, boolean empty) {
   }

   @Override
   public void endElement(String namespace, String localName, String qualifiedName, boolean empty) {
   }

   @Override
   public void processingInstruction(String target, String[] data) {
   }

   @Override
   public void comment(String text) {
   }

   @Override
   public void cdata(String text) {
   }

   @Override
   public void ignorableWhitespace(String text) {
   }

   /**
    * Parse errors are passed on only when a listener is present; otherwise they are dropped.
    */
   @Override
   public void error(int code, String message) {
      if (this.listener != null) {
         this.listener.error(code, message);
      }

   }

   @Override
   public void startPrefixMapping(String prefix, String uri) {
   }
}
