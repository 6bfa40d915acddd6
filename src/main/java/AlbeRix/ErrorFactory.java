/*
 * Builds AuthException instances. The message pattern is translated first, through the shared
 * MessageCatalog or a given Translator, and then its {n} placeholders are filled from the
 * arguments. Several entry points are plain aliases that delegate to create.
 */
package AlbeRix;

/** Builds the driver's exception from a code, a message pattern with {n} places and its arguments. */
public class ErrorFactory
{
    public static final String TRANSLATED_CATEGORY = "Translated";

    public static AuthException create(String code, String pattern, Object... args)
    {
        // Translation runs on the raw pattern before formatting, so the catalog is looked up by
        // the placeholder text, not by the filled-in message.
        return new AuthException(code, format(translate(pattern), args));
    }

    public static AuthException create(Translator translator, String code, String pattern, Object... args)
    {
        // A null translator skips translation and uses the pattern as given, whereas the overloads
        // without a translator always go through the catalog.
        String text = (translator == null) ? pattern : translator.translate(TRANSLATED_CATEGORY, pattern);
        return new AuthException(code, format(text, args));
    }

    public static AuthException create(String code, String pattern, Throwable cause, Object... args)
    {
        return new AuthException(code, format(translate(pattern), args), cause);
    }

    public static AuthException newException(String code, String pattern, Throwable cause, Object... args)
    {
        return create(code, pattern, cause, args);
    }

    public static AuthException error(String code, String pattern, Object... args)
    {
        return create(code, pattern, args);
    }

    public static AuthException createException(String code, String pattern, Object... args)
    {
        return create(code, pattern, args);
    }

    public static String translate(String message)
    {
        return MessageCatalog.instance.translate(TRANSLATED_CATEGORY, message);
    }

    public static String localize(String message)
    {
        return translate(message);
    }

    /** Replaces each {n} with the n-th argument; other text, quotes included, stays as it is. */
    public static String format(String pattern, Object... args)
    {
        return StringUtil.format(pattern, args);
    }
}
