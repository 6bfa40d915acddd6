/*
 * Turns SOQL text into SoqlTokens on demand, with one token of lookahead. peek skips whitespace
 * from pos, scans one token and caches it with its end offset. next returns that cached token and
 * only then moves pos to the cached end, so a peek followed by next scans each token once. expect
 * takes a token and throws AuthException unless its value matches the word, ignoring case. The
 * first character of a token decides its kind: quote, digit, name character, @, or an operator.
 */
package AlbeRix;

import java.util.Arrays;
import java.util.HashSet;

/** Splits SOQL text into tokens; keyword values are upper case, the text keeps the original spelling. */
public class SoqlTokenizer
{
    /**
     * A name whose upper-case spelling is in this set becomes a Keyword token with the upper-case
     * value, so from, From and FROM all match the same way. Any other name stays an Identifier as
     * written.
     */
    private static final HashSet<String> KEYWORDS = new HashSet<String>(Arrays.asList(new String[] { "ABOVE", "ABOVE_OR_BELOW", "AND", "ASC", "AT", "BELOW", "BY", "DESC", "ELSE",
        "END", "EXCLUDES", "FIRST", "FOR", "FROM", "GROUP", "HAVING", "IN", "INCLUDES", "LAST", "LIKE", "LIMIT", "NOT",
        "NULL", "NULLS", "OFFSET", "OR", "ORDER", "SCOPE", "SELECT", "THEN", "TYPEOF", "USING", "WHEN", "WHERE", "WITH" }));

    private final String text;
    /**
     * pos only moves in next. peeked and peekedEnd hold the token found by peek and the offset
     * after it, and next clears them so the following peek scans afresh.
     */
    private int pos = 0;
    private SoqlToken peeked;
    private int peekedEnd;

    public SoqlTokenizer(String text)
    {
        // A null text is read as empty, so the first peek gives the empty end token instead of
        // failing.
        this.text = (text == null) ? "" : text;
    }

    /** Offset just after the last token taken. */
    public int getPos()
    {
        return this.pos;
    }

    public boolean atEnd()
    {
        // Trailing whitespace counts as the end: after taking Id from "SELECT Id  ", skipSpace
        // reaches the length and this returns true.
        return skipSpace(this.pos) >= this.text.length();
    }

    /** At the end an empty operator token is returned. */
    public SoqlToken peek() throws AuthException
    {
        if (this.peeked == null)
        {
            // When start has reached the length, scan returns start unchanged and makeToken gets
            // an empty substring, which gives the end token.
            int start = skipSpace(this.pos);
            this.peekedEnd = scan(start);
            this.peeked = makeToken(start, this.peekedEnd);
        }
        return this.peeked;
    }

    public SoqlToken next() throws AuthException
    {
        SoqlToken token = peek();
        // Uses the end offset cached by peek, so pos lands just after the token without
        // rescanning. The whitespace before the following token is skipped by the next peek.
        this.pos = this.peekedEnd;
        this.peeked = null;
        return token;
    }

    public void expect(String word) throws AuthException
    {
        SoqlToken token = next();
        // matches compares the token's value, not its text: the upper-case form for a keyword and
        // the unquoted content for a string literal.
        if (!token.matches(word))
            throw new AuthException("Salesforce", "Expected " + word + " but found " + token.text);
    }

    private int skipSpace(int i)
    {
        while (i < this.text.length() && Character.isWhitespace(this.text.charAt(i)))
            i++;
        return i;
    }

    // End offset of the token starting at start.
    private int scan(int start) throws AuthException
    {
        int n = this.text.length();
        if (start >= n)
            return start;
        char c = this.text.charAt(start);
        if (c == '\'' || c == '"' || c == '`' || c == '[')
        {
            // A quoted token runs to its matching close character, which is ] for [ and the same
            // quote otherwise, and the returned end includes that closing character.
            char close = (c == '[') ? ']' : c;
            int i = start + 1;
            while (i < n && this.text.charAt(i) != close)
            {
                // Only inside single-quoted strings does a backslash skip the next character, so
                // 'it\'s' ends at its last quote. In "...", `...` and [...] a backslash is an
                // ordinary character.
                if (this.text.charAt(i) == '\\' && c == '\'')
                    i++;
                i++;
            }
            // The reported position is 1-based, so a quote at offset 7 is reported as at 8.
            if (i >= n)
                throw new AuthException("Salesforce", "Unterminated quote at " + (start + 1));
            return i + 1;
        }
        if (Character.isDigit(c))
        {
            int i = start + 1;
            // A number is a digit followed by any run of digits and dots, with no check on how
            // many dots, so both 1.5 and 1.2.3 form one token. A leading sign is a separate
            // operator token.
            while (i < n && (Character.isDigit(this.text.charAt(i)) || this.text.charAt(i) == '.'))
                i++;
            return i;
        }
        // @ starts a parameter such as @id. Names take letters, digits and _ only, so a.b becomes
        // the three tokens a, . and b.
        if (isNameChar(c) || c == '@')
        {
            int i = start + 1;
            while (i < n && isNameChar(this.text.charAt(i)))
                i++;
            return i;
        }
        // !=, <= and >= are the only two-character operators. A < followed by > gives two tokens,
        // and any other single character becomes its own token.
        if ((c == '!' || c == '<' || c == '>') && start + 1 < n && this.text.charAt(start + 1) == '=')
            return start + 2;
        return start + 1;
    }

    private static boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private SoqlToken makeToken(int start, int end)
    {
        String raw = this.text.substring(start, end);
        if (raw.length() == 0)
            return new SoqlToken(TokenType.Operator, "", "", false);
        char c = raw.charAt(0);
        // The first character picks the kind for punctuation. ? and @name are both Parameter
        // tokens, and * is an Identifier so it can stand in a select list.
        switch (c)
        {
            case '(':
                return new SoqlToken(TokenType.Open, raw, raw, false);
            case ')':
                return new SoqlToken(TokenType.Close, raw, raw, false);
            case '.':
                return new SoqlToken(TokenType.Dot, raw, raw, false);
            case ',':
                return new SoqlToken(TokenType.Comma, raw, raw, false);
            case '?':
            case '@':
                return new SoqlToken(TokenType.Parameter, raw, raw, false);
            case '*':
                return new SoqlToken(TokenType.Identifier, raw, raw, false);
            case '\'':
                return new SoqlToken(TokenType.StringLiteral, unquote(raw), raw, true);
            case '"':
            case '`':
            case '[':
                // Double-quoted, backquoted and bracketed names keep their inner text as the
                // value, with no escape handling: [Order] has value Order and text [Order]. Their
                // quoted flag is set.
                return new SoqlToken(TokenType.Identifier, raw.substring(1, raw.length() - 1), raw, true);
            default:
                break;
        }
        // Digits are checked before names. scan ends a digit token at the first letter, so 123abc
        // arrives as the number 123 followed by the name abc.
        if (Character.isDigit(c))
            return new SoqlToken(TokenType.NumberLiteral, raw, raw, false);
        if (isNameChar(c))
        {
            String upper = raw.toUpperCase();
            if (KEYWORDS.contains(upper))
                return new SoqlToken(TokenType.Keyword, upper, raw, false);
            return new SoqlToken(TokenType.Identifier, raw, raw, false);
        }
        return new SoqlToken(TokenType.Operator, raw, raw, false);
    }

    private static String unquote(String raw)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < raw.length() - 1; i++)
        {
            char c = raw.charAt(i);
            // A backslash takes the next inner character literally, so 'a\'b' unquotes to a'b and
            // 'a\\b' to a\b.
            if (c == '\\' && i + 1 < raw.length() - 1)
                c = raw.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }
}
