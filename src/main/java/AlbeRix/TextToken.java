/*
 * Abstract base for a piece of statement text: it holds the raw text and a settings table, and
 * leaves quoting rules, quoting, the parser, the value and copying to subclasses.
 */
package AlbeRix;

import java.util.Properties;

/** A token of statement text with its quoting rules. */
public abstract class TextToken
{
    private String text;
    /**
     * Created once per token and returned by reference, so callers change these settings in place.
     */
    private final Properties settings = new Properties();

    public void setText(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return this.text;
    }

    public Properties getSettings()
    {
        return this.settings;
    }

    public abstract boolean usesQuotes();

    public abstract boolean isCaseSensitive();

    public abstract boolean allowsEscaping();

    public abstract String getQuoteFormat();

    public abstract String quote(String value);

    public abstract TokenParser getParser();

    public abstract String getValue();

    protected abstract TextToken copy();
}
