package AlbeRix;

/** Translates a message of a category; unknown messages come back unchanged. */
public interface Translator
{
    /**
     * The result is never meant to be missing: an unknown message returns as given.
     */
    String translate(String category, String message);
}
