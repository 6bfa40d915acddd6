package AlbeRix;

/** Part of a statement that the engine asks to push down. */
public enum ClauseType
{
    /**
     * Ordinals run 0 to 3 in this order.
     */
    Where,
    Join,
    Grouping,
    Having
}
