/*
 * Text token that puts values in double quotes after escaping them and builds its parser once per
 * instance.
 */
package AlbeRix;

class QuotedStringLiteral extends TextToken {

    private TokenParser cachedValue;

    public QuotedStringLiteral(String value) {
        setText(value);
    }

    @Override
    public boolean usesQuotes() {
        return true;
    }

    @Override
    public boolean isCaseSensitive() {
        return false;
    }

    @Override
    public boolean allowsEscaping() {
        return true;
    }

    @Override
    public String getQuoteFormat() {
        return "\"%s\"";
    }

    @Override
    public String quote(String value) {
        // The open and close characters are the format's first and last characters, both a double
        // quote here, and the escaped value replaces %s.
        String strFormatter = getQuoteFormat();
        char firstChar = strFormatter.charAt(0);
        char lastChar = strFormatter.charAt(strFormatter.length() - 1);
        String result = QuoteUtils.escape(value, "" + firstChar, "" + lastChar);
        return String.format(strFormatter, result);
    }

    @Override
    public TokenParser getParser() {
        // The parser is configured from the settings present at the first call and reused
        // afterwards.
        if (cachedValue == null) {
            QuotedTokenParser parser = new QuotedTokenParser();
            parser.configure(getSettings());
            cachedValue = parser;
        }
        return cachedValue;
    }

    @Override
    public String getValue() {
        return getText();
    }

    @Override
    protected TextToken copy() {
        // The copy keeps only the text; its parser is built anew on first use.
        return new QuotedStringLiteral(getText());
    }
}
