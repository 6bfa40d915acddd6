package AlbeRix;

/**
 * A named value handed to an EntryVisitor.
 */
class Entry
{
}
