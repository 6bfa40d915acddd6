package AlbeRix;

/**
 * Kinds of SOQL tokens produced by SoqlTokenizer.
 */
public enum TokenType {
    /**
     * ordinal() follows this order, so inserting a constant shifts the later ones.
     */
    Identifier,
    Keyword,
    Parameter,
    Open,
    Close,
    Dot,
    Comma,
    StringLiteral,
    NumberLiteral,
    Operator
}
