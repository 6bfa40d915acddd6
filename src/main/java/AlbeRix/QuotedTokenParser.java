package AlbeRix;

/** Token parser of double-quoted tokens. */
public class QuotedTokenParser extends TokenParser
{
}
