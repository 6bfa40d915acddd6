package AlbeRix;

/** How much of a statement the source runs: all of it, part of it or nothing. */
public enum ResultState
{
    Complete,
    /**
     * The client side finishes what the source leaves undone.
     */
    Partial,
    None
}
