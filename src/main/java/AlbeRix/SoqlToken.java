package AlbeRix;

/**
 * One SOQL token: its kind, its value (quotes removed) and its text as written.
 */
public class SoqlToken {
    public TokenType type;
    public String value;
    public String text;
    /**
     * True for string literals and quoted names, whose value has the quotes removed.
     */
    public boolean quoted;

    public SoqlToken(TokenType type, String value, String text, boolean quoted) {
        this.type = type;
        this.value = value;
        this.text = text;
        this.quoted = quoted;
    }

    /**
     * True when the value equals the given word, ignoring case.
     */
    public boolean matches(String word) {
        // A null value never matches; keyword values are upper case, so the compare ignores case.
        return value != null && value.equalsIgnoreCase(word);
    }

    @Override
    public String toString() {
        return text;
    }
}
