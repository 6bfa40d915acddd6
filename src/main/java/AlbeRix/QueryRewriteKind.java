package AlbeRix;

/** Kinds of statement rewriters. */
public enum QueryRewriteKind
{
    /**
     * The only rewriter kind; it numbers duplicate select aliases.
     */
    FixUniqueAlias
}
