package AlbeRix;

/** Kinds of statement validators. */
public enum ValidatorKind
{
    /**
     * The constant order fixes ordinal(). Reordering changes any ordinals stored or compared
     * elsewhere.
     */
    FormulaAlias,
    ResolveObjectNames
}
