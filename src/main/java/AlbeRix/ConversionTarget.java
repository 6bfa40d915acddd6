package AlbeRix;

/** What an expression converter is applied to. */
public enum ConversionTarget
{
    COLUMNS
}
