/*
 * Translates messages by table lookup, but only for ErrorFactory's translated category. Other
 * categories, and keys with a missing or empty translation, return the message unchanged.
 * formatMessage builds an AuthException through ErrorFactory using the shared instance.
 */
package AlbeRix;

import java.util.Hashtable;

//A simplistic message catalog.
public class MessageCatalog implements Translator {

  public static MessageCatalog instance = new MessageCatalog();

  private Hashtable<String, String> translations = null;

  protected MessageCatalog() {
    translations = new Hashtable<String, String>();
  }

  @Override
  public String translate(String category, String message) {
    String translation = message;

    if (category.equals(ErrorFactory.TRANSLATED_CATEGORY)) {
      String translated = translations.get(message);

      if (!StringUtil.isEmpty(translated)) {
        translation = translated;
      }
    }
    return translation;
  }

  public static AuthException formatMessage(String cat, String key, Object ... args) {
    return ErrorFactory.create(instance, cat, key, args);
  }
}
